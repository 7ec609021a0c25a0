/*
 * Defines loading and saving of a ReportingState, with Disk keeping it as JSON in one file.
 * Disk.load gives a new empty state when no regular file exists at the path, and Disk.save creates
 * missing parent directories before writing.
 */
package com.solrafen.alee.awsfcp;

import com.solrafen.common.utils.JsonProcessor;

import java.io.File;
import java.io.IOException;

/**
 * Interface used to unify the persistence of a {@link ReportingState} object.
 */
public interface StateStore {

    ReportingState load() throws IOException;
    
    void save(ReportingState p_ReportingState) throws IOException;
    
    
    public static class Disk implements StateStore {

        private final File m_Filepath;
        
        public Disk(File p_Filepath) {
            m_Filepath = p_Filepath;
        }
        
        @Override
        public ReportingState load() throws IOException {
            
            // A missing path, or a directory at the path, counts as no saved state.
            if ( ! m_Filepath.isFile() ) {
                return new ReportingState();
            }
            
            return JsonProcessor.DEFAULT.deserialize(m_Filepath, ReportingState.class);
        }

        @Override
        public void save(ReportingState p_ReportingState) throws IOException {
            
            if ( ! m_Filepath.isFile() ) {
                File dir = m_Filepath.getParentFile();
                if ( dir != null && ! dir.isDirectory() ) {
                    dir.mkdirs();
                }
            }
            
            // Writes the whole state and replaces any earlier file content.
            JsonProcessor.DEFAULT.getMapper().writeValue(m_Filepath,p_ReportingState);
        }
    }
}
