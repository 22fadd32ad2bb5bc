/*
 * Runs `terraform apply --auto-approve` in the root project's terraform folder. Before it starts,
 * it resolves a GCP credentials file path from an environment variable or a project property and
 * exports that path to the child process.
 */
package com.vellatia.mmcf.plugin.gradle

import org.gradle.api.tasks.Exec

open class DeployTask: Exec() {

    // Resolves the GCP credentials path and hands it to terraform through the environment
    override fun exec() {
        val credentialsPath = environment[CREDENTIALS_ENV_VAR] ?: project.property(CREDENTIALS_PROP)
        val path = credentialsPath?.toString()
            ?.takeIf { str -> str.isNotBlank() }
            ?.replaceFirst(Regex("^~"), Regex.escapeReplacement(System.getProperty("user.home")))
        checkNotNull(path) {
            "Failed to find GCP credentials file. " +
                    "Either set \$$CREDENTIALS_ENV_VAR environment variable or " +
                    "run this task with --$CREDENTIALS_PROP=\${PATH_TO_FILE}"
        }
        // Both variables are given the same file path.
        environment(mapOf("GOOGLE_APPLICATION_CREDENTIALS" to path, "GOOGLE_CLOUD_KEYFILE_JSON" to path))
        super.exec()
    }

    companion object {
        private const val CREDENTIALS_PROP = "mmcfCredentialsPath"
        private const val CREDENTIALS_ENV_VAR = "MMCF_CREDENTIALS_PATH"
    }

    init {
        group = "mmcf"

        val terraformFolder = project.rootProject.file("terraform")
        workingDir(terraformFolder.path)
        commandLine("terraform", "apply")
        args("--auto-approve")
    }

}
