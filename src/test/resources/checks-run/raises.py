changes = 0
raise ValueError("no changes")
