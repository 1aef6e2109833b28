DEPENDS = "busybox base-files"
