#!/bin/sh
# Robin: deploys a system to an XVM: copies its jars and resources into the run directory.
# usage: rbndeploy.sh sh <run dir> <jars dir> <resources dir|none> <platform>
#        rbndeploy.sh ssh <run dir> <jars dir> <resources dir|none> <platform> <user@host> <key file> <ssh port>
MODE=$1; RUNDIR=$2; JARS=$3; RESOURCES=$4
if [ "$MODE" = "ssh" ]; then
    ssh -o BatchMode=yes -i "$7" -p "$8" "$6" "rm -rf '$RUNDIR/jars' '$RUNDIR/resources' && mkdir -p '$RUNDIR/jars'" || exit 1
    if [ -d "$JARS" ]; then
        scp -q -r -o BatchMode=yes -i "$7" -P "$8" "$JARS/." "$6:$RUNDIR/jars/" || exit 1
    fi
    if [ "$RESOURCES" != "none" ]; then
        scp -q -r -o BatchMode=yes -i "$7" -P "$8" "$RESOURCES" "$6:$RUNDIR/resources" || exit 1
    fi
else
    rm -rf "$RUNDIR/jars" "$RUNDIR/resources" && mkdir -p "$RUNDIR/jars" || exit 1
    if [ -d "$JARS" ]; then
        cp -R "$JARS/." "$RUNDIR/jars/" || exit 1
    fi
    if [ "$RESOURCES" != "none" ]; then
        cp -R "$RESOURCES" "$RUNDIR/resources" || exit 1
    fi
fi
