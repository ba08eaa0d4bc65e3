Graphics3D[{Polygon[{{0, 0, 0}, {1, 0, 0}, {0, 1, 1}}]}, {Axes -> True, AxesStyle -> {Thickness[0.02]}}]
