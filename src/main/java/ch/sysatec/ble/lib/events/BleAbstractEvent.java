package ch.sysatec.ble.lib.events;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Abstract class for all events that can occur : Status, notification or command
 * @param <T> : Inside object wrapped by the event
 */
public abstract class BleAbstractEvent<T>
{
	/**
	 * The object contained in the event
	 */
	public final T mExtra;

	/**
	 * Constructs an event wrapping a possible extra object
	 * @param extra : The extra object wrapped by the event (may be null)
	 */
	public BleAbstractEvent(@Nullable T extra)
	{
		// The extra is stored as given; null is allowed and means the event carries no extra.
		this.mExtra = extra;
	}

	/**
	 * Check if the event wrap an extra object
	 * @return true if an extra object is available, else false
	 */
	public final boolean hasExtra()
	{
		return(mExtra != null);
	}

	/**
	 * Extract the extra object from the event
	 * @return The inside extra object or null if not present
	 */
	@Nullable
	public final T extra()
	{
		return(mExtra);
	}

	//--------------------------------------------------------------------------
	// Overrides
	//--------------------------------------------------------------------------

	@Override
	public String toString()
	{
		// Locale.US keeps the text independent of the device locale, e.g. 'ReadRemoteRssi' with no
		// extra, or 'ReadCharValue' [extra] when one is set.
		String str = String.format(Locale.US, "'%s'", this.getClass().getSimpleName());
		if(this.mExtra != null)
		{
			str = str + String.format(Locale.US, " [%s]", this.mExtra.toString());
		}

		return(str);
	}
}
