#!/bin/sh
# Stand-in for the toolkit's startispf_tso.sh <rexx dataset> <program> <arguments>: starts a TSO session and runs
# the program (the REXX in the dataset) with the arguments through the command EX of the gateway stand-in on PATH.
TSO_SESSION=$(mktemp -d) || exit 12
export TSO_SESSION
dsn=$1
shift 2
EX "'$dsn'" "$*"
rc=$?
rm -rf "$TSO_SESSION"
exit $rc
