# The helper module PythonScriptExecutor imports to read where a script failed. It uses no standard
# library module, since the bundled context's virtual file system holds none.


def retrieve_exception(e):
    """The traceback of e as Python prints it: a 'File "<name>", line <n>, in <function>' line per frame."""
    lines = ["Traceback (most recent call last):"]
    tb = e.__traceback__
    while tb is not None:
        code = tb.tb_frame.f_code
        lines.append('  File "%s", line %d, in %s' % (code.co_filename, tb.tb_lineno, code.co_name))
        tb = tb.tb_next
    lines.append("%s: %s" % (type(e).__name__, e))
    return "\n".join(lines)
