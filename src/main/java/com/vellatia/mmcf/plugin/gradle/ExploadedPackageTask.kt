/*
 * Syncs the contents produced by the injected copy spec into build/exploded-package, so files left
 * over from earlier runs are removed.
 */
package com.vellatia.mmcf.plugin.gradle

import javax.inject.Inject

import org.gradle.api.file.CopySpec
import org.gradle.api.tasks.Sync

open class ExploadedPackageTask @Inject constructor(copySpec: CopySpec): Sync() {
    init {
        group = "mmcf"
        into("${project.buildDir}/exploded-package")
        with(copySpec)
    }
}
