Graphics[{Hue[0.6], Polygon[{{0, 0}, {2, 0}, {1, 1}}], Line[{{0, 0}, {1, -1}, {2, 0}}], Point[{1, 0.5}]}, {AspectRatio -> Automatic}]
