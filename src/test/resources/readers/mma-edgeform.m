Graphics3D[{EdgeForm[{GrayLevel[0.5], Dashing[{0.05, 0.05}]}], Polygon[{{0, 0, 0}, {1, 0, 0}, {0, 1, 0}}]}]
