#!/bin/sh
# Robin: configures an XVM: puts its xcs, env file and JVM params into <run dir>/conf.
# usage: rbnconfig.sh sh <run dir> <xcs dir> <xcs file> <env file> <jvm params file|default>
#        rbnconfig.sh ssh <run dir> <xcs dir> <xcs file> <env file> <jvm params file|default> <user@host> <key file> <ssh port>
MODE=$1; RUNDIR=$2; XCS="$3/$4"; ENVFILE=$5; JVMPARAMS=$6
if [ "$MODE" = "ssh" ]; then
    ssh -o BatchMode=yes -i "$8" -p "$9" "$7" "mkdir -p '$RUNDIR/conf' && rm -f '$RUNDIR/conf/jvm.params'" || exit 1
    scp -q -o BatchMode=yes -i "$8" -P "$9" "$XCS" "$7:$RUNDIR/conf/config.xcs" || exit 1
    scp -q -o BatchMode=yes -i "$8" -P "$9" "$ENVFILE" "$7:$RUNDIR/conf/xvm.env" || exit 1
    if [ "$JVMPARAMS" != "default" ]; then
        scp -q -o BatchMode=yes -i "$8" -P "$9" "$JVMPARAMS" "$7:$RUNDIR/conf/jvm.params" || exit 1
    fi
else
    mkdir -p "$RUNDIR/conf" && rm -f "$RUNDIR/conf/jvm.params" || exit 1
    cp "$XCS" "$RUNDIR/conf/config.xcs" && cp "$ENVFILE" "$RUNDIR/conf/xvm.env" || exit 1
    if [ "$JVMPARAMS" != "default" ]; then
        cp "$JVMPARAMS" "$RUNDIR/conf/jvm.params" || exit 1
    fi
fi
