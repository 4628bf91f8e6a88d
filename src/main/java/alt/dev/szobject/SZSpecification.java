package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
*  <p>
*  <code>SZSpecification</code> stores the entity, qualifier, fetch limit,
*  last fetch date, last fetch count and minimum score of a specification.
*  </p>
*/
public final
class SZSpecification
implements Comparable, Externalizable {
	
	private Class _entity = null;
	
	private SZQualifier _qualifier = null;
	
	private int _fetchLimit = FetchLimit;
	
	private float _minimumScore = MinimumScore;
	
	private SZDate _lastFetchDate = null;
	
	private int _lastFetchCount = 0;
	
	/**
	*  <p>
	*  Private default parameter values.
	*  </p>
	*/
	private static final int FetchLimit = 10000;
	private static final float MinimumScore = 0.0f;
	
	/**
	*  <p>
	*  <b>Serializable</b>
	*  </p>
	*/
	private static final
	long serialVersionUID = 8015954739786929672L;
	
	/**
	*  <p>
	*  Creates a default instance of <code>SZSpecification</code>. Included 
	*  for <code>Externalizable</code>.
	*  </p>
	*/
	public
	SZSpecification() {
		
		super();
	}
	
	/**
	*  <p>
	*  Sets the entity and qualifier in a new instance of 
	*  <code>SZSpecification</code>.
	*  </p>
	*/
	public
	SZSpecification(
		Class anEntity, 
		SZQualifier aQualifier) {
		
		this();
		
		this.setEntity(anEntity);
		
		this.setQualifier(aQualifier);
	}
	
	/**
	*  <p>
	*  Returns the class of objects the specification operates on.
	*  </p>
	*/
	public 
	Class entity() {
		
		return _entity;
	}
	
	/**
	*  <p>
	*  Sets the entity class for the qualifier to operate on.
	*  </p>
	*/
	private 
	void setEntity(Class aValue) {
		
		if (aValue == null) 
			throw new IllegalArgumentException(
				"SZSpecification.setEntity: " + 
				"null value."
			);
		
		_entity = aValue;
	}
	
	/**
	*  <p>
	*  Returns the qualifier of the specification.
	*  </p>
	*/
	public 
	SZQualifier qualifier() {
		
		return _qualifier;
	}
	
	/**
	*  <p>
	*  Sets the qualifier to operate on the specified entity.
	*  </p>
	*/
	private 
	void setQualifier(SZQualifier aValue) {
		
		if (aValue == null) 
			throw new IllegalArgumentException(
				"SZSpecification.setQualifier: " + 
				"null value."
			);
		
		_qualifier = aValue;
	}
	
	/**
	*  <p>
	*  Returns the maximum record limit per fetch; by default the value of
	*  <code>FetchLimit</code>.
	*  </p>
	*/
	public 
	int fetchLimit() {
		
		return _fetchLimit;
	}
	
	/**
	*  <p>
	*  Sets the maximum record limit per fetch; by default the value of
	*  <code>FetchLimit</code>.
	*  </p>
	*/
	public 
	void setFetchLimit(int anInt) {
		
		_fetchLimit = anInt;
	}
	
	/**
	*  <p>
	*  Returns the minimum score result to accept; by default the value of
	*  <code>MinimumScore</code>.
	*  </p>
	*/
	public 
	float minimumScore() {
		
		return _minimumScore;
	}
	
	/**
	*  <p>
	*  Sets the minimum score result to accept; by default the value of
	*  <code>MinimumScore</code>.
	*  </p>
	*/
	public 
	void setMinimumScore(
		float aFloat) {
		
		_minimumScore = aFloat;
	}
	
	/**
	*  <p>
	*  Returns the last fetch date.
	*  </p>
	*/
	public 
	SZDate lastFetchDate() {
		
		return _lastFetchDate;
	}
	
	/**
	*  <p>
	*  Sets the last fetch date.
	*  </p>
	*/
	void setLastFetchDate(
		SZDate aDate) {
		
		_lastFetchDate = aDate;
	}
	
	/**
	*  <p>
	*  Updates the last fetch date to the current date.
	*  </p>
	*/
	void updateLastFetchDate() {
		
		this.setLastFetchDate(
			SZDate.today()
		);
	}
	
	/**
	*  <p>
	*  Returns the last fetch count.
	*  </p>
	*/
	public 
	int lastFetchCount() {
		
		return _lastFetchCount;
	}
	
	/**
	*  <p>
	*  Sets the last fetch count.
	*  </p>
	*/
	void setLastFetchCount(
		int anInt) {
		
		_lastFetchCount = anInt;
	}
	
	/**
	*  <p>
	*  Returns the hash code of the specification.
	*  </p>
	*/
	public 
	int hashCode() {
		
		return toString().hashCode();
	}
	
	/**
	*  <p>
	*  Returns <b>true</b> if both specifications have a match on the entity and
	*  qualifier attributes.
	*  </p>
	*/
	public 
	boolean equals(
		Object anObject) {
		
		if (this == anObject) return true;
		
		if (!(
			anObject instanceof SZSpecification
			)
		) 
		
		return false;
		
		SZSpecification specification = 
		(SZSpecification)anObject;
		
		if (!(
			entity().equals(
				specification.entity())
			)
		) 
		
		return false;
		
		if (!(
			qualifier().equals(
				specification.qualifier())
			)
		)
		
		return false;
		
		return true;
	}
	
	/**
	*  <p>
	*  Returns a description of the specification.
	*  </p>
	*/
	public 
	String toString() {
		
		StringBuffer buffer = 
		new StringBuffer();
		
		buffer.append("( ");

		buffer.append("entity");
		buffer.append(" = ");
		buffer.append(
			entity().getName()
		);
		buffer.append(", ");

		buffer.append("qualifier");
		buffer.append(" = ");
		buffer.append(
			qualifier()
		);

		buffer.append(" )");
		
		return buffer.toString();
	}
	
	/**
	*  <p>
	*  Compares <b>this</b> specification with the <b>specified</b> object
	*  and indicates if <b>this</b> specification is <b>less than</b>, 
	*  <b>equal</b> to or <b>greater than</b> the object.
	*  </p>
	*/
	public
	int compareTo(Object anObject) {
		
		if (anObject == null) 
			throw new IllegalArgumentException(
				"SZSpecification.compareTo: " + 
				"null object."
			);
		
		return toString().compareTo(anObject.toString());
	}
	
	/**
	*  <p>
	*  Persists an object state to an object output stream.
	*  </p>
	*/
	public 
	void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeObject(entity());
		
		out.writeObject(qualifier());
		
		out.writeInt(fetchLimit());
		
		out.writeFloat(minimumScore());
		
		out.writeObject(lastFetchDate());
		
		out.writeInt(lastFetchCount());
	}
	
	/**
	*  <p>
	*  Sets all of the instance variables from an object input stream.
	*  </p>
	*/
	public 
	void readExternal(ObjectInput in)
	
	throws IOException, ClassNotFoundException {
		
		this.setEntity(
			(Class)in.readObject()
		);
		
		this.setQualifier(
			(SZQualifier)in.readObject()
		);
		
		this.setFetchLimit(
			in.readInt()
		);
		
		this.setMinimumScore(
			in.readFloat()
		);
		
		this.setLastFetchDate(
			(SZDate)in.readObject()
		);
		
		this.setLastFetchCount(
			in.readInt()
		);
	}
}
