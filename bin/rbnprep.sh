#!/bin/sh
# Robin: provisions an XVM: unpacks the distribution into a clean run directory.
# usage: rbnprep.sh sh <distribution dir> <distribution file> <run dir>
#        rbnprep.sh ssh <distribution dir> <distribution file> <run dir> <user@host> <key file> <ssh port>
MODE=$1; DISTDIR=$2; DIST=$3; RUNDIR=$4
case "$DIST" in
    *.zip) UNPACK="unzip -q -o '$DIST'";;
    *) UNPACK="tar xzf '$DIST'";;
esac
if [ "$MODE" = "ssh" ]; then
    ssh -o BatchMode=yes -i "$6" -p "$7" "$5" "rm -rf '$RUNDIR' && mkdir -p '$RUNDIR'" || exit 1
    scp -q -o BatchMode=yes -i "$6" -P "$7" "$DISTDIR/$DIST" "$5:$RUNDIR/" || exit 1
    ssh -o BatchMode=yes -i "$6" -p "$7" "$5" "cd '$RUNDIR' && $UNPACK && rm -f '$DIST'"
else
    rm -rf "$RUNDIR" && mkdir -p "$RUNDIR" && cp "$DISTDIR/$DIST" "$RUNDIR/" || exit 1
    cd "$RUNDIR" && eval "$UNPACK" && rm -f "$DIST"
fi
