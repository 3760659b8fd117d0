import polyglot
status = polyglot.import_value("status_binding")
changes = polyglot.import_value("changes_binding")
status.fired = len(changes) > 1
status.message = "%d changes in one changeset" % len(changes)
True
