output "manifest" {
  value = jsondecode(file("${path.module}/../build/mmcf-manifest.json"))
}
