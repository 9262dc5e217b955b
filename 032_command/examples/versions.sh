#!/bin/sh
# Puts versions 1.0 (FULL, with checksums) and 1.1 (INCREMENTAL) of component app, each the package of version/
# (new format: package.zip is a tar of DEV.LOAD), into the repository folder target/repo (served at
# http://localhost:8081) and onto the stand-in server at $AH_WEB_URL. Run from the repository root.
set -e
E=$(dirname "$0")
P=target/pkg
AUTH="PasswordIsAuthToken:{\"token\": \"$AUTH_TOKEN\"}"
mkdir -p $P target/repo/libs/app
tar cf $P/package.zip -C "$E/version" DEV.LOAD
cp "$E/version/packageManifest.xml" $P/
for v in 1.0 1.1; do
  jar cfM target/repo/libs/app/$v.zip -C $P packageManifest.xml -C $P package.zip
  type=FULL; [ $v = 1.0 ] || type=INCREMENTAL
  curl -sSkf -u "$AUTH" -d component=app -d name=$v -d type=$type --data-urlencode manifest@$P/packageManifest.xml \
    "$AH_WEB_URL/cli/version/createZosVersion"
  curl -sSkf -u "$AUTH" -X PUT -d component=app -d version=$v -d name=extRepoURL \
    -d value=http://localhost:8081/libs/app/$v.zip "$AH_WEB_URL/cli/version/versionProperty"
done
printf 'packageManifest.xml=%s\npackage.zip=%s\n' "$(sha256sum $P/packageManifest.xml | cut -d' ' -f1)" \
  "$(sha256sum $P/package.zip | cut -d' ' -f1)" > $P/versionChecksum.properties
curl -sSkf -u "$AUTH" -d component=app -d version=1.0 -d path=versionChecksum.properties \
  --data-urlencode content@$P/versionChecksum.properties "$AH_WEB_URL/cli/version/addFile"
echo
