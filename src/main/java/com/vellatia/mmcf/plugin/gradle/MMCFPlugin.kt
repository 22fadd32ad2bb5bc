/*
 * Applies the War plugin and chains three tasks. mmcfExploadedWar syncs the war task's contents
 * into a folder, mmcfManifest describes that folder's output files, and mmcfDeploy depends on
 * mmcfManifest.
 */
package com.vellatia.mmcf.plugin.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.WarPlugin
import org.gradle.api.tasks.bundling.War

class MMCFPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.pluginManager.apply(WarPlugin::class.java)
        // first() throws if no War task exists.
        val warTask = project.tasks.withType(War::class.java).first()
        val explodedPackageTask: ExploadedPackageTask =
            project.tasks.create("mmcfExploadedWar", ExploadedPackageTask::class.java, warTask)
                .also { it.dependsOn(warTask) }
        val manifestTask = project.tasks.create("mmcfManifest", GenerateManifestTask::class.java, explodedPackageTask.outputs.files)
        project.tasks.register("mmcfDeploy", DeployTask::class.java) { dependsOn(manifestTask) }
    }
}
