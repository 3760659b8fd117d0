/*
 * Renders a report from a class-path HTML template and writes it to disk. Subclasses supply the
 * parameters object, the template name, the resource root and the type name. getReportString
 * builds a fresh Thymeleaf engine on each call, and generateReport writes its output, creating
 * directories as needed. getReportType returns OPERATION unless a subclass overrides it.
 */
package com.dradedex.liquibase.ext.reports;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import liquibase.Scope;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * A report rendered from an HTML template on the class path (Thymeleaf) and written as
 * "name.html" into the report path. The template sees the parameters object as "params".
 */
public abstract class AbstractReport {

    /**
     * name may or may not end in .html; a null path means the working directory.
     */
    private final String name;
    private final String path;

    protected AbstractReport(String name, String path) {
        this.name = name;
        this.path = path;
    }

    protected abstract Object getReportParameters();

    protected abstract String getTemplateName();

    protected abstract String getTemplateResourceRoot();

    public abstract String getReportTypeName();

    public ReportType getReportType() {
        return ReportType.OPERATION;
    }

    public String getReportString() throws IOException {
        // Templates are resolved through this class's loader, so they must be visible to it. The
        // prefix makes the template name relative to the resource root, e.g. root "templates" and
        // name "report" resolve to "templates/report".
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver(AbstractReport.class.getClassLoader());
        resolver.setPrefix(getTemplateResourceRoot() + "/");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // With caching off, each call reads the template again.
        resolver.setCacheable(false);
        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        Context context = new Context();
        context.setVariable("params", getReportParameters());
        return engine.process(getTemplateName(), context);
    }

    /**
     * Writes the report and tells the user where it is. A failure is logged and shown, and never
     * fails the command that asked for the report.
     */
    public File generateReport() {
        // The suffix check ignores case, so "Run.HTML" stays as it is and "run" becomes
        // "run.html".
        String fileName = name.toLowerCase().endsWith(".html") ? name : name + ".html";
        File file = new File(path == null ? "." : path, fileName);
        try {
            String report = getReportString();
            // The absolute form is used so that a bare file name still yields the working
            // directory as its parent.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            // An existing file is overwritten, and the stream is closed before the success message
            // is sent.
            try (OutputStream outputStream = Files.newOutputStream(file.toPath())) {
                outputStream.write(report.getBytes(StandardCharsets.UTF_8));
            }
            String message = String.format("%s report generated: %s", getReportTypeName(), file.getAbsolutePath());
            Scope.getCurrentScope().getLog(getClass()).info(message);
            Scope.getCurrentScope().getUI().sendMessage(message);
            return file;
        } catch (Exception e) {
            // Any exception ends here, including one from rendering or directory creation, and the
            // caller gets null instead of a file.
            String message = String.format("Failed to generate the %s report %s: %s", getReportTypeName(), file.getAbsolutePath(), e.getMessage());
            Scope.getCurrentScope().getLog(getClass()).warning(message, e);
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            return null;
        }
    }
}
