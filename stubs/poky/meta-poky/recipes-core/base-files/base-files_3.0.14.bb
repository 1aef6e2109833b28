PR = "r89"
