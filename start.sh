#!/usr/bin/env bash
# Starts the stand-in host with the built mod (building both first when needed).
# Usage: bash start.sh [ACTIONS_FILE]   (game directory: run/, or -Dstandin.gameDir=DIR in JAVA_OPTS)
set -e
cd "$(dirname "$0")"
if [ ! -f target/vista-camcorders-1.0.0.jar ] || [ ! -f stubs/target/vista-camcorders-standin.jar ] || [ ! -f target/classpath.txt ]; then
    mvn -B -q -f stubs/pom.xml install -DskipTests
    mvn -B -q package -DskipTests
fi
export ALSOFT_DRIVERS=null
exec java -javaagent:stubs/target/vista-camcorders-standin.jar -Dorg.slf4j.simpleLogger.logFile=System.out -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory $JAVA_OPTS \
    -cp "target/vista-camcorders-1.0.0.jar:$(cat target/classpath.txt)" standin.Main "$@"
