/*
 * Copies the built DFS jar from build/libs, plus whitelisted jars from build/dependencies, into
 * folders under SPLUNK_HOME and then records what was installed. Each install step returns the
 * paths it wrote, relative to SPLUNK_HOME, and these lists build up as the script runs. The first
 * two lists are written to dfs_packages.list under SPLUNK_SRC/src/dfs, and that file is then
 * copied into SPLUNK_HOME/bin/jars. All three lists together are then written to generated.list.
 * The environment and argument checks run first because every later step reads them.
 */
import groovy.io.FileType
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

println " groovy version ${GroovySystem.version}"

// Groovy assertions are always enabled, so a missing variable or argument stops the script before
// any file is copied.
checkEnvVars(System.getenv())
checkArgs(args)

jarFiles = install()
println " ${jarFiles}"

dependencyFiles = installDependencies()
println " ${dependencyFiles}"

// Must run before installPackageListFile, which asserts that this file already exists.
createPackageListFile(jarFiles + dependencyFiles)

packageListFiles = installPackageListFile()
println " ${packageListFiles}"

// Includes the copied package list, so it gets its own file entry as well.
createGeneratedListFile(jarFiles + dependencyFiles + packageListFiles)

def checkEnvVars(env) {
    assert env.SPLUNK_HOME
    println " env.SPLUNK_HOME = ${env.SPLUNK_HOME}"
    assert env.SPLUNK_SRC
    println " env.SPLUNK_SRC = ${env.SPLUNK_SRC}"
}

def checkArgs(args) {
    assert args.length == 1
    println " args = ${args[0]}"
}

// Writes fixed directory entries with mode 755, then one read-only 444 entry per path, e.g.
// bin/jars/dfs/a.jar becomes "f 444 splunk splunk splunk/bin/jars/dfs/a.jar bin/jars/dfs/a.jar".
// The result is echoed by reading the file back.
def createGeneratedListFile(files) {
    println "Creating generated.list file ..."
    println " ${files}"

    lines = []
    lines.add("d 755 splunk splunk splunk/bin/jars/dfs -")
    lines.add("d 755 splunk splunk splunk/bin/jars/vendors -")
    lines.add("d 755 splunk splunk splunk/bin/jars/vendors/libs -")
    lines.add("d 755 splunk splunk splunk/bin/jars/vendors/spark -")
    lines.add("d 755 splunk splunk splunk/bin/jars/vendors/spark/3.0.1 -")
    lines.add("d 755 splunk splunk splunk/bin/jars/vendors/spark/3.0.1/lib -")
    files.each {
        lines.add("f 444 splunk splunk splunk/${it} ${it}")
    }

    def base = Paths.get(System.getenv("SPLUNK_SRC"), "src", "dfs").toString()
    def file = new File(base, "generated.list")
    if (file.exists()) {
        file.delete()
    }
    file.withWriter('utf-8') { writer ->
        lines.each {
            writer.writeLine it
        }
    }

    new File(base, "generated.list").eachLine { line ->
        println " ${line}"
    }
}

// Writes one relative path per line with no header, using the same delete, write and echo-back
// sequence as generated.list.
def createPackageListFile(files) {
    println "Creating dfs_packages.list file ..."
    println " ${files}"

    lines = []
    files.each {
        lines.add("${it}")
    }

    def base = Paths.get(System.getenv("SPLUNK_SRC"), "src", "dfs").toString()
    def file = new File(base, "dfs_packages.list")
    if (file.exists()) {
        file.delete()
    }

    file.withWriter('utf-8') { writer ->
        lines.each {
            writer.writeLine it
        }
    }

    new File(base, "dfs_packages.list").eachLine { line ->
        println " ${line}"
    }
}

// Returns the result of delete when the file exists and null otherwise, so a caller can tell
// "nothing there" apart from a failed delete.
def deleteIfExists(String filePath){
    File file = new File(filePath)
    if (file.exists()) {
        return file.delete()
    }
    return null
}

// Takes the jar name from the single script argument and overwrites any earlier copy in
// bin/jars/dfs.
def install() {
    println "Install DFS ..."

    def sourceFilePath = Paths.get("build", "libs").toString()
    def sourceFileName = args[0]
    def sourceFile = new File(Paths.get(sourceFilePath, sourceFileName).toString())
    assert sourceFile.exists()
    println " sourceFile = ${sourceFile}"

    def targetFilePath = new File(Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars", "dfs").toString())
    if (!targetFilePath.exists()) {
        targetFilePath.mkdirs()
    }
    def targetFile = new File(Paths.get(targetFilePath.toString(), sourceFileName).toString())
    println " targetFile = ${targetFile}"

    Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    // Makes the path relative: with SPLUNK_HOME=/opt/s or /opt/s/, /opt/s/bin/jars/dfs/a.jar
    // becomes bin/jars/dfs/a.jar.
    def files = [Paths.get(System.getenv("SPLUNK_HOME")).relativize(targetFile.toPath()).toString()]
    return files
}

// Tests each regular file against two pattern lists on its own; a jar that matches both is copied
// to both folders and listed twice.
def installDependencies() {
    println "Install DFS runtime dependencies ..."

    def targetFilePath = new File(Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars", "vendors", "libs").toString())
    if (!targetFilePath.exists()) {
        targetFilePath.mkdirs()
    }
    def targetFilePathSpark = new File(Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars", "vendors", "spark", "3.0.1", "lib").toString())
    if (!targetFilePathSpark.exists()) {
        targetFilePathSpark.mkdirs()
    }

    def files = []
    def sourceFilePath = Paths.get("build", "dependencies").toString()

    new File(sourceFilePath).eachFile(FileType.FILES) {
        // whitelisted jars go to vendors/libs, Spark-whitelisted jars to the Spark lib folder
        if(isWhitelistedDependency(it.name, Global.whitelist)) {
            println " ${it.name}"

            def targetFile = new File(Paths.get(targetFilePath.toString(), it.name).toString())

            Files.copy(Paths.get(sourceFilePath, it.name), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            target = Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars", "vendors", "libs", it.name)
            files.add(Paths.get(System.getenv("SPLUNK_HOME")).relativize(target).toString())
        }
        if(isWhitelistedDependency(it.name, Global.whitelistForSpark)) {
            println " ${it.name}"

            def targetFile = new File(Paths.get(targetFilePathSpark.toString(), it.name).toString())

            Files.copy(Paths.get(sourceFilePath, it.name), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            target = Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars", "vendors", "spark", "3.0.1", "lib", it.name)
            files.add(Paths.get(System.getenv("SPLUNK_HOME")).relativize(target).toString())
        }
    }
    return files
}

// Copies the freshly written dfs_packages.list into bin/jars and returns its relative path as a
// one-element list.
def installPackageListFile() {
    println "Install DFS package list file ..."

    def sourceFilePath = Paths.get(System.getenv("SPLUNK_SRC"), "src", "dfs").toString()
    def sourceFileName = "dfs_packages.list"
    def sourceFile = new File(Paths.get(sourceFilePath, sourceFileName).toString())
    assert sourceFile.exists()
    println " sourceFile = ${sourceFile}"

    def targetFilePath = new File(Paths.get(System.getenv("SPLUNK_HOME"), "bin", "jars").toString())
    if (!targetFilePath.exists()) {
        targetFilePath.mkdirs()
    }
    def targetFile = new File(Paths.get(targetFilePath.toString(), sourceFileName).toString())
    println " targetFile = ${targetFile}"

    Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    def files = [Paths.get(System.getenv("SPLUNK_HOME")).relativize(targetFile.toPath()).toString()]
    return files
}

// Each entry is a regex that must match the whole name, so "foo-.*\.jar" matches "foo-1.jar" but
// not "libfoo-1.jar". An empty list gives false.
def isWhitelistedDependency(name, whitelist) {
    Boolean isWhitelisted = false
    whitelist.each { dependencyName ->
        if(name.matches(~"${dependencyName}")){
            isWhitelisted = true
            // This only ends the current closure call; the result comes from the flag above.
            return true
        }
    }
    return isWhitelisted
}
