Graphics[{CMYKColor[0.5, 0.2, 0, 0.6], Polygon[{{0, 0}, {1, 0}, {0, 1}}]}]
