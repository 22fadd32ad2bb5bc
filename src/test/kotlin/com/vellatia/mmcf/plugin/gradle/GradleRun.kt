package com.vellatia.mmcf.plugin.gradle

import java.io.File

import kotlin.system.exitProcess

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/** Plays Gradle's part, which no distribution here can: a project on dir with the plugin applied by its id. */
fun gradleProject(dir: File, properties: Map<String, String> = emptyMap()): Project {
  val project = ProjectBuilder.builder().withProjectDir(dir.absoluteFile).build()
  properties.forEach { (name, value) -> project.extensions.extraProperties[name] = value }
  project.pluginManager.apply("com.vellatia.mmcf")
  return project
}

/** Runs the task after the tasks it depends on, each once, as Gradle's executer does. */
fun Task.run(done: MutableSet<Task> = mutableSetOf()) {
  // A task reached again through another dependent is skipped, so each runs once.
  if (!done.add(this)) return
  taskDependencies.getDependencies(this).forEach { it.run(done) }
  // Declared but empty sources: no actions run.
  if (inputs.hasSourceFiles && inputs.sourceFiles.isEmpty) return println("> Task :$name NO-SOURCE")
  println("> Task :$name")
  outputs.files.forEach { it.parentFile.mkdirs() }
  actions.forEach { it.execute(this) }
}

fun main(args: Array<String>) {
  // args[0] is the project directory; "-P" arguments are properties, and exactly one task name
  // must remain.
  val (properties, names) = args.drop(1).partition { it.startsWith("-P") }
  try {
    // "-Pa=b" sets property a to b.
    val project = gradleProject(File(args[0]), properties.associate { it.drop(2).substringBefore("=") to it.substringAfter("=") })
    project.tasks.getByName(names.single()).run()
  } catch (e: Exception) {
    println("FAILURE: ${e.message}")
    exitProcess(1)
  }
  println("BUILD SUCCESSFUL")
  exitProcess(0)
}
