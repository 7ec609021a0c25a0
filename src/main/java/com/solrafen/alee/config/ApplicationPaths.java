/*
 * Derives every file location the application uses from one installation folder and canonicalizes
 * each one. It covers the runtime, config, library and log folders, the config file and a
 * state-store file. A nested SolrafenPaths derives a second tree of config, runtime and status
 * folders from a separate base folder. All fields are computed once in the constructor and never
 * change.
 */
package com.solrafen.alee.config;

import java.io.File;
import java.io.IOException;

public class ApplicationPaths {

    private final File m_InstallationPath;
    private final File m_RuntimeFolderPath;
    private final File m_ConfigFolderPath;
    private final File m_ConfigFilePath;
    private final File m_LogFolderPath;
    private final File m_AwsFcpStateStorePath;
    private final File m_LibraryPath;
    private final SolrafenPaths m_SolrafenPaths;

    // Installation path from the "installation.dir" property, defaulting to the working directory
    public ApplicationPaths() {
        // The "..", passed through resolve, puts the Solrafen tree at the parent of the
        // installation folder.
        this(System.getProperty("installation.dir", "."), "..");
    }

    public ApplicationPaths(String p_InstallationFolder) {
        // With an explicit folder, the Solrafen tree is placed in the subfolder
        // "slash_opt_solrafen" under it instead.
        this(p_InstallationFolder, "slash_opt_solrafen");
    }

    private ApplicationPaths(String p_InstallationFolder, String p_SolrafenPath) {
        // Making the path absolute first means a relative value such as "." is taken against the
        // working directory before symlinks and ".." parts are resolved.
        m_InstallationPath = canonical(new File(p_InstallationFolder).getAbsoluteFile());
        m_RuntimeFolderPath = resolve(m_InstallationPath, "var/run");
        m_ConfigFolderPath = resolve(m_InstallationPath, "etc");
        m_ConfigFilePath = resolve(m_ConfigFolderPath, "alee.conf");
        m_LibraryPath = resolve(m_InstallationPath, "lib");
        // An absolute "log.dir" value is used as given; a relative one lands under the
        // installation folder, e.g. the default gives <install>/logs.
        m_LogFolderPath = resolve(m_InstallationPath, System.getProperty("log.dir", "logs"));
        // Resolves to <install>/var/run/local-store.json.
        m_AwsFcpStateStorePath = resolve(m_RuntimeFolderPath, "local-store.json");
        m_SolrafenPaths = new SolrafenPaths(resolve(m_InstallationPath, p_SolrafenPath));
    }

    public File getInstallationPath() {
        return m_InstallationPath;
    }

    public SolrafenPaths getSolrafenPaths() {
        return m_SolrafenPaths;
    }

    public File getRuntimePath() {
        return m_RuntimeFolderPath;
    }

    public File getLibraryPath() {
        return m_LibraryPath;
    }

    public File getConfigFolderPath() {
        return m_ConfigFolderPath;
    }

    public File getConfigFilePath() {
        return m_ConfigFilePath;
    }

    public File getLogFolderPath() {
        return m_LogFolderPath;
    }

    public File getAwsFcpStateStorePath() {
        return m_AwsFcpStateStorePath;
    }

    /**
     * A null path returns the base unchanged and not re-canonicalized. An absolute path ignores
     * the base. Example: base /srv/app with "var/run" gives /srv/app/var/run, while "/tmp/x" gives
     * /tmp/x.
     */
    public static File resolve(File p_BasePath, String p_Path) {
        if (p_Path == null) {
            return p_BasePath;
        }

        File file = new File(p_Path);
        if (file.isAbsolute()) {
            return canonical(file);
        } else {
            return canonical(new File(p_BasePath, p_Path));
        }
    }

    /**
     * If getCanonicalFile throws IOException, the absolute form is returned, so the result is
     * never null but may keep symlinks or ".." parts.
     */
    private static File canonical(File p_File) {
        try {
            return p_File.getCanonicalFile();
        } catch (IOException ex) {
            return p_File.getAbsoluteFile();
        }
    }

    @Override
    public String toString() {
        return "ApplicationPaths InstallationPath [" + m_InstallationPath + "] RuntimeFolderPath [" + m_RuntimeFolderPath + "] ConfigFolderPath [" + m_ConfigFolderPath + "] ConfigFilePath [" + m_ConfigFilePath + "]";
    }

    /**
     * Prints only the installation path, runtime path and config file, each label right-aligned in
     * 30 characters.
     */
    public String toPrintString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Application paths\n");
        appendField(sb, "installation path", m_InstallationPath);
        appendField(sb, "runtime path", m_RuntimeFolderPath);
        appendField(sb, "config file", m_ConfigFilePath);
        return sb.toString();
    }

    private void appendField(StringBuilder p_Sb, String p_Label, Object p_Value) {
        p_Sb.append(String.format("%30s = %s\n", p_Label, String.valueOf(p_Value)));
    }

    public static class SolrafenPaths {
        private final File m_InstallationPath;
        private final File m_ConfigFolderPath;
        private final File m_RuntimeFolderPath;
        private final File m_StatusFolderPath;

        /**
         * The given folder is stored as passed; the constructor that builds it has already
         * canonicalized it through resolve.
         */
        public SolrafenPaths(File p_InstallationPath) {
            m_InstallationPath = p_InstallationPath;
            m_RuntimeFolderPath = resolve(m_InstallationPath, "var/run");
            m_ConfigFolderPath = resolve(m_InstallationPath, "etc");
            // Nested under the runtime folder, giving var/run/solrafen/status below the given
            // folder.
            m_StatusFolderPath = resolve(m_RuntimeFolderPath, "solrafen/status");
        }

        public File getConfigFolderPath() {
            return m_ConfigFolderPath;
        }

        public File getStatusFolderPath() {
            return m_StatusFolderPath;
        }
    }
}
