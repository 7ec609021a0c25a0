/*
 * Holds the customer id, entitlement id and user id that tie reported usage to one customer
 * entitlement. A new instance comes from builder(), and an altered one from copy(), which clones
 * the current values into a fresh Builder. Each with* call sets one field on the Builder's wrapped
 * instance until build() hands that instance out. equals and hashCode both use all three fields,
 * and toString renders the object as JSON.
 */
package com.solrafen.alee.awsfcp;

import com.solrafen.common.utils.Json;

import java.util.Objects;
import java.util.UUID;

/**
 * Stores data used to tie a reporting entity to a customer and entitlement.
 * 
 * Instances are created and modified only through a {@link Builder}.
 */
public class ReportingEntity implements Cloneable {

	
    private String m_CustomerId;
    private String m_EntitlementId;
    
    /**
     * Provides a non-PII, unique ID for the customer entitlement. This is used to report
     * unique usage. Defaults to a random UUID.
     */
    private String m_UserId = UUID.randomUUID().toString();

    
    private ReportingEntity() {
    }
    
    
    public String getCustomerId() {
        return m_CustomerId;
    }

    private void setCustomerId(String p_CustomerId) {
        m_CustomerId = p_CustomerId;
    }

    public String getEntitlementId() {
        return m_EntitlementId;
    }
    
    private void setEntitlementId(String p_EntitlementId) {
        m_EntitlementId = p_EntitlementId;
    }

    public String getUserId() {
        return m_UserId;
    }
    
    private void setUserId(String p_UserId) {
        m_UserId = p_UserId;
    }
    
    
    @Override
    public String toString() {
        return Json.toString(this);
    }
    
    
    @Override
    public int hashCode() {
        return Objects.hash(m_CustomerId,m_EntitlementId,m_UserId);
    }


    @Override
    public boolean equals(Object p_Obj) {
        
        if (this == p_Obj) {
            return true;
        } else if (p_Obj == null) {
            return false;
        }

        // Requires the exact same runtime class, so an instance of any other class is never equal,
        // even if it is a ReportingEntity.
        if (this.getClass() != p_Obj.getClass()) {
            return false;
        }
        
        ReportingEntity other = (ReportingEntity) p_Obj;
        return Objects.equals(this.m_CustomerId,other.m_CustomerId) &&
               Objects.equals(this.m_EntitlementId,other.m_EntitlementId) &&
               Objects.equals(this.m_UserId,other.m_UserId);
    }
    
    
    
    /**
     * Object.clone makes a shallow field copy; the fields are immutable Strings, so changes made
     * through the returned Builder leave this entity as it is. The class implements Cloneable, so
     * the checked exception is only rethrown unchecked.
     */
    public Builder copy() {
        try {
            return new Builder((ReportingEntity) this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    
    /**
     * The fresh entity already carries a random UUID user id, which stays unless withUserId
     * replaces it.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    
    public static class Builder {
        private ReportingEntity m_Delegate;
        
        private Builder() {
            this(new ReportingEntity());
        }
        
        private Builder(ReportingEntity p_Delegate) {
            m_Delegate = p_Delegate;
        }
        
        /**
         * The wrapped instance is handed out and dropped, so this Builder can no longer alter it:
         * a later with* call throws NullPointerException, and a second build returns null.
         */
        public ReportingEntity build() {
            ReportingEntity tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }
        
        public Builder withCustomerId(String p_CustomerId) {
            m_Delegate.setCustomerId(p_CustomerId);
            return this;
        }
        
        public Builder withEntitlementId(String p_EntitlementId) {
            m_Delegate.setEntitlementId(p_EntitlementId);
            return this;
        }
        
        /**
         * A null argument replaces the random default and leaves the user id null.
         */
        public Builder withUserId(String p_UserId) {
            m_Delegate.setUserId(p_UserId);
            return this;
        }
    }
}
