Graphics3D[{Point[{0, 0, 0}]}] (* a comment left open
