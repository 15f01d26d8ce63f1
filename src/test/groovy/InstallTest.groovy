/*
 * Tests the install script end to end by running it in a child JVM inside a temporary directory
 * laid out like a build tree, then checking the copied jars and the generated list files. file()
 * builds fixtures under dir, and run() starts the script there with a chosen environment and
 * returns its exit code. One test calls the whitelist matcher directly instead.
 */
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class InstallTest {
    // JUnit injects a fresh directory for each test, so fixtures never leak between tests.
    @TempDir
    File dir

    // Runs the compiled install script in a child JVM from dir, as the jar's Main-Class does.
    int run(Map env) {
        def java = new File(System.getProperty("java.home"), "bin/java").path
        def builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "install", "dfs-1.0.jar")
        builder.directory(dir).redirectErrorStream(true)
        // Removing the inherited variables before putAll means only those in env reach the child,
        // so a test can leave one out on purpose.
        builder.environment().remove("SPLUNK_HOME")
        builder.environment().remove("SPLUNK_SRC")
        builder.environment().putAll(env)
        def process = builder.start()
        // Reading all output before waitFor drains the merged stream so the child cannot stall on
        // a full pipe.
        println process.inputStream.text
        return process.waitFor()
    }

    File file(String path, String text = "x") {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
        return file
    }

    @Test
    void installsJarAndWhitelistedDependenciesAndWritesBothLists() {
        file("build/libs/dfs-1.0.jar", "dfs")
        // other-1.jar matches neither whitelist, so it must appear in neither vendor folder nor in
        // any list.
        ["guava-1.jar", "spark-core_2.12-3.0.1.jar", "other-1.jar"].each { file("build/dependencies/$it") }
        // The lists are expected in src/src/dfs under SPLUNK_SRC, so that folder is made ahead of
        // the run.
        new File(dir, "src/src/dfs").mkdirs()
        def home = new File(dir, "home")

        assertEquals(0, run(SPLUNK_HOME: home.path, SPLUNK_SRC: new File(dir, "src").path))

        assertEquals("dfs", new File(home, "bin/jars/dfs/dfs-1.0.jar").text)
        assertTrue(new File(home, "bin/jars/vendors/libs/guava-1.jar").exists())
        assertTrue(new File(home, "bin/jars/vendors/spark/3.0.1/lib/spark-core_2.12-3.0.1.jar").exists())
        assertFalse(new File(home, "bin/jars/vendors/libs/other-1.jar").exists())
        assertFalse(new File(home, "bin/jars/vendors/spark/3.0.1/lib/other-1.jar").exists())

        // Dependencies are listed in the folder's listing order.
        def folders = ["guava-1.jar": "bin/jars/vendors/libs/", "spark-core_2.12-3.0.1.jar": "bin/jars/vendors/spark/3.0.1/lib/"]
        // The main jar comes first, then each whitelisted dependency in listFiles order with its
        // folder prefixed. If the listing is other, spark, guava, the expected list is dfs,
        // spark-core, guava.
        def packages = ["bin/jars/dfs/dfs-1.0.jar"] +
                new File(dir, "build/dependencies").listFiles()*.name.findAll { folders[it] }.collect { folders[it] + it }
        assertEquals(packages, new File(dir, "src/src/dfs/dfs_packages.list").readLines())
        assertEquals(packages, new File(home, "bin/jars/dfs_packages.list").readLines())

        // Six directory lines come first, then one file line for each package plus the packages
        // list itself.
        assertEquals(["dfs", "vendors", "vendors/libs", "vendors/spark", "vendors/spark/3.0.1", "vendors/spark/3.0.1/lib"]
                .collect { "d 755 splunk splunk splunk/bin/jars/$it -".toString() } +
                (packages + "bin/jars/dfs_packages.list").collect { "f 444 splunk splunk splunk/$it $it".toString() },
                new File(dir, "src/src/dfs/generated.list").readLines())
    }

    @Test
    void trailingSeparatorInHomeStillGivesRelativePaths() {
        file("build/libs/dfs-1.0.jar")
        file("build/dependencies/guava-1.jar")
        new File(dir, "src/src/dfs").mkdirs()

        // The trailing separator must not leave a leading separator on the relative paths.
        assertEquals(0, run(SPLUNK_HOME: new File(dir, "home").path + File.separator, SPLUNK_SRC: new File(dir, "src").path))

        assertEquals(["bin/jars/dfs/dfs-1.0.jar", "bin/jars/vendors/libs/guava-1.jar"],
                new File(dir, "src/src/dfs/dfs_packages.list").readLines())
        assertEquals("f 444 splunk splunk splunk/bin/jars/dfs_packages.list bin/jars/dfs_packages.list",
                new File(dir, "src/src/dfs/generated.list").readLines().last())
    }

    @Test
    void missingVariableStopsBeforeAnyCopy() {
        file("build/libs/dfs-1.0.jar")
        def home = new File(dir, "home")

        // SPLUNK_SRC is absent, so a nonzero exit is expected before bin is created.
        assertNotEquals(0, run(SPLUNK_HOME: home.path))

        assertFalse(new File(home, "bin").exists())
    }

    @Test
    void whitelistMatchesWholeNamesOnly() {
        def script = new install()
        assertTrue(script.isWhitelistedDependency("foo-1.jar", [/bar\.jar/, /foo-.*\.jar/]))
        // The pattern occurs inside these names but must match the whole name, so both are
        // rejected.
        assertFalse(script.isWhitelistedDependency("libfoo-1.jar", [/foo-.*\.jar/]))
        assertFalse(script.isWhitelistedDependency("foo-1.jar.sha1", [/foo-.*\.jar/]))
        assertFalse(script.isWhitelistedDependency("foo-1.jar", []))
    }
}
