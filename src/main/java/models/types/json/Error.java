/*
 * Describes an error with a numeric code, a user message and internal details, with value equality
 * over all four fields.
 */
package models.types.json;

public class Error
{

	/**
	 * Boxed so the no-argument constructor can leave it null; the other two constructors always
	 * set it.
	 */
	public Integer code;
	public String  user_message;
	public String  internal_message;
	public String  internal_info;


	public Error()
	{
	}


	public Error(int p_Code, String p_UserMessage)
	{
		this(p_Code, p_UserMessage, null);
	}


	/**
	 * Only the throwable's toString is kept, in internal_info. None of the constructors set
	 * internal_message.
	 */
	public Error(int p_Code, String p_UserMessage, Throwable p_Ex)
	{
		this.code = p_Code;
		this.user_message = p_UserMessage;
		if (p_Ex != null) this.internal_info = p_Ex.toString();
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Nulls count as 0 in the 31-based fold, so an Error with every field null hashes to
		// 923521.
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((internal_info == null) ? 0 : internal_info.hashCode());
		result = prime * result + ((internal_message == null) ? 0 : internal_message.hashCode());
		result = prime * result + ((user_message == null) ? 0 : user_message.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object p_Obj)
	{
		if (this == p_Obj) return true;
		if (p_Obj == null) return false;
		if (getClass() != p_Obj.getClass()) return false;
		Error other = (Error) p_Obj;
		// Each field check treats two nulls as equal and a null against a value as unequal.
		if (code == null)
		{
			if (other.code != null) return false;
		}
		else if (!code.equals(other.code)) return false;
		if (internal_info == null)
		{
			if (other.internal_info != null) return false;
		}
		else if (!internal_info.equals(other.internal_info)) return false;
		if (internal_message == null)
		{
			if (other.internal_message != null) return false;
		}
		else if (!internal_message.equals(other.internal_message)) return false;
		if (user_message == null)
		{
			if (other.user_message != null) return false;
		}
		else if (!user_message.equals(other.user_message)) return false;
		return true;
	}
}
