/*
 * Whole-name regexes of the jars in build/dependencies that installDependencies() copies:
 * whitelist to bin/jars/vendors/libs, whitelistForSpark to bin/jars/vendors/spark/3.0.1/lib.
 */
class Global {
    static whitelist = [
        /commons-lang3-.*\.jar/,
        /guava-.*\.jar/,
        /jackson-databind-.*\.jar/,
    ]

    static whitelistForSpark = [
        /spark-core_2\.12-3\.0\.1\.jar/,
        /spark-sql_2\.12-3\.0\.1\.jar/,
        /spark-catalyst_2\.12-3\.0\.1\.jar/,
    ]
}
