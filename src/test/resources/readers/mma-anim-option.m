Animation[{Graphics3D[{Point[{0, 0, 0}]}], Graphics3D[{Point[{1, 1, 1}]}]}, Axes -> True]
