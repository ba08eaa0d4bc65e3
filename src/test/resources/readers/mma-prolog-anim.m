Animation[{Graphics[{Point[{0, 0}]}, Prolog -> {Line[{{1, 1}, {2, 0}}]}], Graphics[{Point[{2, 2}]}]}]
