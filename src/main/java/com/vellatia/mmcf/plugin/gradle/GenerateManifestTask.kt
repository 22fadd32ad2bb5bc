/*
 * Writes a JSON manifest with two entries: the path of the exploded package directory relative to
 * the build directory, and every file inside that directory relative to the package directory.
 */
package com.vellatia.mmcf.plugin.gradle

import groovy.json.JsonOutput

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
open class GenerateManifestTask @Inject constructor(
  @Suppress("GradleInputOutputInconsistency")
  @InputFiles
  @get:PathSensitive(PathSensitivity.ABSOLUTE)
  val fatPackage: FileCollection,
) : DefaultTask() {

  @OutputFile
  val manifestFile = File(project.buildDir, MANIFEST_FILENAME)

  @TaskAction
  fun generate() {
    // singleFile fails unless the collection holds exactly one file, which is taken as the package
    // directory.
    val filesDir = fatPackage.singleFile
    val buildDir = project.buildDir
    val manifest = mapOf(
      "artifactDir" to filesDir.relativePath(buildDir),
      "contents" to fatPackage.asFileTree.files.map { it.relativePath(filesDir) }
    )
    manifestFile.writeText(JsonOutput.toJson(manifest))
  }

  /**
   * This assumes this file lies under from; the +1 drops the separator. With from /p/build and
   * this /p/build/exploded-package, the result is "exploded-package".
   */
  private fun File.relativePath(from: File): String = this.absolutePath.substring(from.absolutePath.length + 1)

  companion object {
    private const val MANIFEST_FILENAME: String = "mmcf-manifest.json"
  }

  init {
    group = "mmcf"
  }
}
