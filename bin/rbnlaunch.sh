#!/bin/sh
# Robin: launches an XVM in the background, its output going to <log dir>/<name>.log, and returns.
# The log dir is the XVMLOGDIR the env file sets (else <run dir>/logs).
# usage: rbnlaunch.sh sh <run dir> <xvm name> server <numa node|default>
#        rbnlaunch.sh ssh <run dir> <xvm name> server <numa node|default> <user@host> <key file> <ssh port>
MODE=$1; RUNDIR=$2; NAME=$3; NUMA=$5
NUMACTL=""
if [ "$NUMA" != "default" ]; then
    NUMACTL="numactl --cpunodebind=$NUMA --membind=$NUMA"
fi
LAUNCH="cd '$RUNDIR' || exit 1
LOGDIR=\$(sed -n 's/^set\.XVMLOGDIR=//p' conf/xvm.env 2>/dev/null)
LOGDIR=\${LOGDIR:-'$RUNDIR/logs'}
mkdir -p \"\$LOGDIR\" || exit 1
nohup $NUMACTL sh bin/xvm '$NAME' > \"\$LOGDIR/$NAME.log\" 2>&1 < /dev/null &"
if [ "$MODE" = "ssh" ]; then
    ssh -o BatchMode=yes -i "$7" -p "$8" "$6" "$LAUNCH"
else
    sh -c "$LAUNCH"
fi
