#!/bin/sh
# Runs a command the given number of times: benchmark-command COUNT COMMAND [ARGS...]
COUNT=$1
shift
i=0
while [ "$i" -lt "$COUNT" ]; do
    "$@"
    i=$((i + 1))
done
