package com.solrafen.alee.awsfcp;

import com.solrafen.common.utils.Json;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DateTimeSpec;
import com.castify.common.util.ObjectHelper;

import java.util.Objects;

import models.types.json.CustomerIdentity;

/**
 * Captures the incremental usage to report. Also tracks error and reporting state.
 */
public class ReportingState implements Cloneable {
    
    private PendingUsage m_Usage = new PendingUsage();
    private DateTimeSpec m_LastReportTs = null;
    private DateTimeSpec m_LastSuccessTs = null;
    private DateTimeSpec m_LastErrorTs = null;
    private String m_LastError;
    private ReportingEntity m_ReportingEntity;
    
    // last aggregate usage value that was observed
    private ByteSizeSpec m_LastAggregateUsage = new ByteSizeSpec(0L);
    // base amount that aggregated usage is measured against
    private ByteSizeSpec m_AggregationBase = new ByteSizeSpec(0L);


    /**
     * acceptIdentity must bind an entity first. Without it, usage is rejected rather than recorded
     * against no customer.
     */
    public void recordUsage(long p_Bytes) {
        if ( m_ReportingEntity == null ) {
            throw new NullPointerException("Reporting entity is null - accept identity has not been called!"); 
        }
        m_Usage.addPending(p_Bytes);
    }
    
    
    /**
     * Moves reported bytes out of pending by passing the negated amount. For example, reporting
     * 300 calls addPending(-300) and then addReported(300).
     */
    public void success( long p_Ts , long p_ReportedUsage ) {
        m_LastReportTs = new DateTimeSpec(p_Ts);
        m_LastSuccessTs = m_LastReportTs;
        m_Usage.addPending(-p_ReportedUsage);
        m_Usage.addReported(p_ReportedUsage);
    }
    
    /**
     * Before any success, the last-success time is set to this error time. Equal millis satisfy
     * the <= in hasFailure, so a first error with no prior success still counts as a failure.
     */
    public void error( long p_Ts , String p_Error ) {
        m_LastReportTs = new DateTimeSpec(p_Ts);
        m_LastErrorTs = m_LastReportTs;
        m_LastError = p_Error;
        if ( m_LastSuccessTs == null ) {
            m_LastSuccessTs = m_LastErrorTs;
        }
    }
    
    
    /**
     * True when the latest error is at or after the latest success. Because error() fills in the
     * success time, both are null only before any error. A success alone leaves this false.
     */
    public boolean hasFailure() {
        return ( m_LastSuccessTs != null &&
                 m_LastErrorTs != null &&
                 m_LastSuccessTs.getMillis() <= m_LastErrorTs.getMillis() );
    }
    

    
    //
    // accessors and mutators
    //
    
    public DateTimeSpec getLastReportTs() {
        return m_LastReportTs;
    }
    
    public ReportingEntity getReportingEntity() {
        return m_ReportingEntity;
    }
    
    public PendingUsage getUsage() {
        return m_Usage;
    }
    
    private void setUsage(PendingUsage p_PendingUsage) {
        m_Usage = p_PendingUsage;
    }

    public DateTimeSpec getLastSuccessTs() {
        return m_LastSuccessTs;
    }

    public DateTimeSpec getLastErrorTs() {
        return m_LastErrorTs;
    }

    public String getLastError() {
        return m_LastError;
    }

    public ByteSizeSpec getLastAggregateUsage() {
        return m_LastAggregateUsage;
    }
    
    public void setLastAggregateUsage( ByteSizeSpec p_LastAggregateUsage ) {
        m_LastAggregateUsage = p_LastAggregateUsage;
    }
    
    public ByteSizeSpec getAggregationBase() {
        return m_AggregationBase;
    }
    
    public void setAggregationBase( ByteSizeSpec p_AggregationBase ) {
        m_AggregationBase = p_AggregationBase;
    }
    
    
    /**
     * Tests the identity against the bound reporting entity (if any).
     * 
     * Uses the node-id as the user-id if the supplied user-id is null.
     * 
     * @param p_Identity
     * @param p_UserId
     * @return {@code true} if the supplied identity caused a reporting entity to be bound or updated on this report-state object
     * @throws Exception if the identity is invalid or doesn't match an already bound entity
     */
    public boolean acceptIdentity(CustomerIdentity p_Identity , String p_UserId) throws Exception {
        
        // if there is no customer or license info, there is nothing to bind
        if ( p_Identity == null ||
             p_Identity.customer_id == null ||
             p_Identity.license_id == null ) {
            throw new Exception("Customer identity invalid: " + p_Identity);
        }
        
        // nothing bound yet, so assign an entity to bind to our state
        if ( m_ReportingEntity == null ) {
            // The first accepted identity binds permanently. Later calls can only fill a missing
            // user id or reject a mismatch.
            m_ReportingEntity = ent(p_Identity,p_UserId);
            return true;
        }
        
        boolean res = false;
        
        // we are already bound. If the customer / entitlement details are not the same, this is a problem
        final boolean matches = matchesReportingEntity(p_Identity);
        
        // the bound entity has no user-id, so bind a copy that carries one of a matching identity
        if ( m_ReportingEntity.getUserId() == null && matches ) {
            m_ReportingEntity = m_ReportingEntity.copy().withUserId(p_UserId!=null?p_UserId:p_Identity.node_id).build();
            res = true;
        }
        
        // Only customer id and license id are compared. A different user id or node id never
        // causes a mismatch, so one state serves exactly one customer entitlement.
        if ( ! matches ) {
            throw new Exception("Customer identity [" + p_Identity.customer_id + ", " + p_Identity.license_id + "] does not match registered identity [" + m_ReportingEntity.getCustomerId() + ", " + m_ReportingEntity.getEntitlementId() + "]. Multi-tenant support disabled due to AWS FCP reporting.");
        }
        return res;
    }
    
    
    
    private void setLastReportTs(DateTimeSpec p_LastReportTs) {
        m_LastReportTs = p_LastReportTs;
    }

    private void setLastSuccessTs(DateTimeSpec p_LastSuccessTs) {
        m_LastSuccessTs = p_LastSuccessTs;
    }

    private void setLastErrorTs(DateTimeSpec p_LastErrorTs) {
        m_LastErrorTs = p_LastErrorTs;
    }

    private void setLastError(String p_LastError) {
        m_LastError = p_LastError;
    }

    private void setReportingEntity(ReportingEntity p_ReportingEntity) {
        m_ReportingEntity = p_ReportingEntity;
    }
    
    
    /**
     * Never replaces an existing binding. It returns the bound entity unchanged and ignores the
     * supplied identity.
     */
    private ReportingEntity ent(CustomerIdentity p_Identity,String p_UserId) {
        if ( m_ReportingEntity != null ) {
            return m_ReportingEntity;
        }
        
        m_ReportingEntity =  ReportingEntity.builder()
                                            .withCustomerId(p_Identity.customer_id)
                                            .withEntitlementId(p_Identity.license_id)
                                            .withUserId(p_UserId!=null?p_UserId:p_Identity.node_id)
                                            .build();
        return m_ReportingEntity;
    }
    
    
    
    private boolean matchesReportingEntity(CustomerIdentity p_Identity) {
        return ObjectHelper.equals(m_ReportingEntity.getCustomerId(),p_Identity.customer_id)
                &&
               ObjectHelper.equals(m_ReportingEntity.getEntitlementId(),p_Identity.license_id);
    }
    
    
    
    @Override
    public String toString() {
        return Json.toString(this);
    }
    
    
    @Override
    public int hashCode() {
        // Covers every field, including usage and the bound entity, so two states are equal only
        // if all counters and timestamps match.
        return Objects.hash(m_AggregationBase, m_LastAggregateUsage, m_LastError, m_LastErrorTs, m_LastReportTs, m_LastSuccessTs, m_ReportingEntity, m_Usage);
    }


    @Override
    public boolean equals(Object p_Obj) {
        
        if (this == p_Obj) {
            return true;
        } else if (p_Obj == null) {
            return false;
        }

        if (this.getClass() != p_Obj.getClass()) {
            return false;
        }
        
        ReportingState other = (ReportingState) p_Obj;
        return Objects.equals(this.m_AggregationBase,other.m_AggregationBase) &&
               Objects.equals(this.m_LastAggregateUsage,other.m_LastAggregateUsage) &&
               Objects.equals(this.m_LastError,other.m_LastError) &&
               Objects.equals(this.m_LastErrorTs,other.m_LastErrorTs) &&
               Objects.equals(this.m_LastReportTs,other.m_LastReportTs) &&
               Objects.equals(this.m_LastSuccessTs,other.m_LastSuccessTs) &&
               Objects.equals(this.m_ReportingEntity,other.m_ReportingEntity) &&
               Objects.equals(this.m_Usage,other.m_Usage);
    } 
}
