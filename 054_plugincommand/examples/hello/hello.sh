#!/bin/sh
# Example step: $1 = name to greet, $2 = output properties file; exits with $exitWith (0 if unset)
echo "Hello, $1!"
echo "greeting=Hello, $1!" >> "$2"
exit "${exitWith:-0}"
