/*
 * Identifies a customer by its customer, license and node IDs, with value equality and a readable
 * form over all three.
 */
package models.types.json;

public abstract class CustomerIdentity
{

	public String customer_id;
	public String license_id;
	public String node_id;

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each field folds in as result times 31 plus its hash, with null counting as 0, so all
		// three null gives 29791.
		result = prime * result + ((customer_id == null) ? 0 : customer_id.hashCode());
		result = prime * result + ((license_id == null) ? 0 : license_id.hashCode());
		result = prime * result + ((node_id == null) ? 0 : node_id.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// The class must match exactly, so two different subclasses with equal IDs are never
		// equal.
		if (getClass() != obj.getClass()) return false;
		CustomerIdentity other = (CustomerIdentity) obj;
		if (customer_id == null)
		{
			if (other.customer_id != null) return false;
		}
		else if (!customer_id.equals(other.customer_id)) return false;
		if (license_id == null)
		{
			if (other.license_id != null) return false;
		}
		else if (!license_id.equals(other.license_id)) return false;
		if (node_id == null)
		{
			if (other.node_id != null) return false;
		}
		else if (!node_id.equals(other.node_id)) return false;
		return true;
	}


	@Override
	public String toString()
	{
		// Example output: "customer_id [c1] license_id [null] node_id [n1]".
		return "customer_id [" + customer_id + "] license_id [" + license_id + "] node_id [" + node_id + "]";
	}
}
