/*
 * Tests the mmcf plugin in-process: each test builds a project in a fresh temporary directory,
 * sometimes copying in the example sources and terraform folder, runs one task after its
 * dependencies through Task.run, then checks the files it wrote or the output it printed. Nothing
 * carries over between tests except the shared copy source.
 */
package com.vellatia.mmcf.plugin.gradle

import groovy.json.JsonSlurper

import java.io.ByteArrayOutputStream
import java.io.File

import org.gradle.api.Project
import org.gradle.api.plugins.WarPlugin
import org.gradle.api.tasks.Exec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MMCFPluginTest {
  @TempDir
  lateinit var dir: File

  private fun example(properties: Map<String, String> = emptyMap()): Project {
    // The relative "example" path resolves against the test process's working directory; overwrite
    // lets a second copy replace files.
    listOf("src", "terraform").forEach { File("example", it).copyRecursively(File(dir, it), overwrite = true) }
    return gradleProject(dir, properties)
  }

  @Test
  fun `apply adds War and the mmcf tasks, each after the one before`() {
    val project = gradleProject(dir)
    assertTrue(project.plugins.hasPlugin(WarPlugin::class.java))
    // zipWithNext yields (war, mmcfExploadedWar), (mmcfExploadedWar, mmcfManifest), (mmcfManifest,
    // mmcfDeploy), so war itself is never checked for the mmcf group.
    listOf("war", "mmcfExploadedWar", "mmcfManifest", "mmcfDeploy").zipWithNext { before, name ->
      val task = project.tasks.getByName(name)
      assertEquals("mmcf", task.group)
      assertTrue(task.taskDependencies.getDependencies(task).any { it.name == before }, name)
    }
  }

  @Test
  fun `mmcfExploadedWar syncs the war contents`() {
    val exploded = File(dir, "build/exploded-package")
    // A file that the war does not contain is planted first, so its absence afterwards shows a
    // sync rather than a plain copy.
    val stale = File(exploded, "stale.txt").apply { parentFile.mkdirs(); writeText("") }
    example().tasks.getByName("mmcfExploadedWar").run()
    assertTrue(File(exploded, "index.html").isFile && File(exploded, "WEB-INF/web.xml").isFile)
    assertFalse(stale.exists())
  }

  @Test
  fun `mmcfManifest lists the exploded package`() {
    example().tasks.getByName("mmcfManifest").run()
    val manifest = JsonSlurper().parse(File(dir, "build/mmcf-manifest.json")) as Map<*, *>
    assertEquals("exploded-package", manifest["artifactDir"])
    assertEquals(setOf("index.html", "META-INF/MANIFEST.MF", "WEB-INF/web.xml"), (manifest["contents"] as List<*>).toSet())
  }

  private fun deploy(path: String, environment: Map<String, String> = emptyMap()): String {
    val task = example(mapOf("mmcfCredentialsPath" to path)).tasks.getByName("mmcfDeploy") as Exec
    // Removing any inherited MMCF_CREDENTIALS_PATH keeps the test machine's environment from
    // overriding the property, since the second assertion shows the variable wins.
    task.environment.remove("MMCF_CREDENTIALS_PATH")
    task.environment(environment)
    task.standardOutput = ByteArrayOutputStream()
    task.run()
    return task.standardOutput.toString()
  }

  private fun terraformOutput(path: String) =
    "terraform apply --auto-approve\nin ${File(dir, "terraform").canonicalPath}\n" +
      "GOOGLE_APPLICATION_CREDENTIALS=$path\nGOOGLE_CLOUD_KEYFILE_JSON=$path\n"

  @Test
  fun `mmcfDeploy resolves the credentials and hands them to terraform apply`() {
    assertEquals(terraformOutput("/keys/a.json"), deploy("/keys/a.json"))
    // The environment's "~/x" beats the property and expands against user.home.
    assertEquals(terraformOutput(System.getProperty("user.home") + "/x"), deploy("/keys/a.json", mapOf("MMCF_CREDENTIALS_PATH" to "~/x")))
    // A blank path yields no credentials file and fails the task.
    val error = assertThrows<IllegalStateException> { deploy(" ") }
    assertTrue(error.message!!.startsWith("Failed to find GCP credentials file"))
  }
}
