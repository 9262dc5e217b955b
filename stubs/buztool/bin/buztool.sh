#!/bin/sh
# Stand-in for the z/OS toolkit's buztool.sh (a host tool that is not rebuilt): creates z/OS versions on the server.
# buztool.sh createzosversion -c COMPONENT -v VERSION -s SHIPLIST [-sincetimestamp yyyyMMdd-HHmmss] [-verbose true]
# creates the version on the server at $AH_WEB_URL (token $AUTH_TOKEN) with the ship list as its package manifest:
# INCREMENTAL with a since time stamp, else FULL.
[ "$1" = createzosversion ] || { echo "usage: buztool.sh createzosversion -c COMPONENT -v VERSION -s SHIPLIST" >&2; exit 2; }
shift
type=FULL
while [ $# -gt 1 ]; do
  case "$1" in
    -c) component=$2 ;;
    -v) version=$2 ;;
    -s) shiplist=$2 ;;
    -sincetimestamp) since=$2; type=INCREMENTAL ;;
    -verbose) ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
if [ -z "$component" ] || [ -z "$version" ] || [ ! -r "$shiplist" ]; then
  echo "a component, a version and a readable ship list are required" >&2
  exit 2
fi
echo "Packaging the data sets of ship list $shiplist${since:+ changed since $since}"
curl -sS -k -f -u "PasswordIsAuthToken:{\"token\": \"$AUTH_TOKEN\"}" \
  --data-urlencode "component=$component" --data-urlencode "name=$version" --data-urlencode "type=$type" \
  --data-urlencode "repositoryType=CODESTATION" --data-urlencode "manifest@$shiplist" \
  "$AH_WEB_URL/cli/version/createZosVersion" || exit 1
echo
echo "Version $version of component $component created"
