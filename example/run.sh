#!/usr/bin/env bash
# Runs the example against the agent jar that `mvn verify` made.
set -euo pipefail
cd "$(dirname "$0")/.."
jar=target/dj-inst-1.0.jar
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
cp="$jar:$(cat target/classpath.txt)"
javac -cp "$cp" -d target/example example/Example.java
javac -d target/example-changed example/changed/Greeter.java
java -Djdk.attach.allowAttachSelf=true -cp "target/example:$cp" Example "$jar" target/example-changed
