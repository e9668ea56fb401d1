package com.dalnedor.android.namirialfea;

import java.util.ArrayList;

/**
 * ONLY FOR INTERNAL USE!.<br>
 * Class to be used to perform graphometric signatures.
 *
 * @hide
 **/
abstract class FCSignatureGraphometric extends SignatureBase
{
	/** Class to contain the signature origin in the document. */
	final class Origin
	{
		/** X position of the origin. */
		int posX;

		/** Y position of the origin. */
		int posY;

		/** Z position of the origin. */
		int posZ;

		private FCSignatureGraphometric owner = FCSignatureGraphometric.this;
	}

	/** Coordinate systems. */
	public static class CoordinatesSystem
	{
		/** Coordinates origin at top left. */
		public static final int TOP_LEFT = 1;

		/** Coordinates origin at bottom left. */
		public static final int BOTTOM_LEFT = 2;
	}

	/**
	 * Class holding the normalized signature points.
	 *
	 * @hide
	 **/
	protected class FCNormalizedSignaturePoints
	{
		/**
		 * Array of X coordinates normalized.<br>
		 * <strong>Note:</strong> in hundredths (2 exps)
		 **/
		int[] xs;

		/**
		 * Array of Y coordinates normalized.<br>
		 * <strong>Note:</strong> in hundredths (2 exps)
		 **/
		int[] ys;

		/**
		 * Array of time values.<br>
		 * <strong>Note:</strong> relative to the first point
		 **/
		int[] times;

		/** Array of pressure values. */
		int[] pressures;

		/**
		 * Constructor.
		 *
		 * @param inputPoints Input points list.
		 **/
		private FCNormalizedSignaturePoints(ArrayList<TimedPoint> inputPoints)
		{
			// A null list leaves all four arrays null rather than empty. getNormalizedPoints never
			// passes null, because it returns null itself in that case.
			if (inputPoints != null)
			{
				int stepCount = inputPoints.size();

				// Create the arrays:
				xs = new int[stepCount];
				ys = new int[stepCount];
				times = new int[stepCount];
				pressures = new int[stepCount];

				// Fill the arrays:
				int stepIndex = 0;
				long firstStepTime = 0;
				for (TimedPoint point : inputPoints)
				{
					// Set the X and Y coordinates:
					xs[stepIndex] = (int) (point.x * 100);
					// Coordinates are scaled by 100 and truncated toward zero, so 12.345 becomes
					// 1234 and two decimals survive. Pressure is the fraction times
					// device.pressure_levels, so 0.5 with 1024 levels gives 512.
					ys[stepIndex] = (int) (point.y * 100);

					// Set the pressure level:
					pressures[stepIndex] = Math.min((int) ((point.pressure) * device.pressure_levels), device.pressure_levels - 1);

					/*
					 * NOTE:
					 * From now on, all times will be relative to the first time.
					 * We do this, by subtracting the value of the first time
					 * from all point times.
					 */

					// Set the time:
					if (stepIndex == 0)
					{
						// The first point sets the time base, so times[0] is always 0. List order
						// is taken as time order.
						firstStepTime = point.time;
					}
					// The span from the first point is cast to int, so it must fit in an int.
					times[stepIndex] = (int) (point.time - firstStepTime);

					// Increase the index:
					stepIndex++;
				}
			}
		}
		private FCSignatureGraphometric owner = FCSignatureGraphometric.this;
	}

	/** Signature origin (offset). */
	Origin origin;

	/** Hold the status (enabled/disabled) of the class. */
	private boolean enabled;

	/** Certificate to be used for signatures. */
	CertificateUtils certificate;

	/** Signature device info. */
	protected SignatureDeviceInfo signatureDevice;

	/**
	 * Device on which the signature is performed.<br>
	 * <br>
	 * If not set, FCUtils.getDevice() is executed and the
	 * result is set as the signature device.
	 **/
	protected FCUtils.Device device;

	/** List of all signature points. */
	private ArrayList<TimedPoint> points;


	/** Constructor. */
	public FCSignatureGraphometric(FCUtils.Device device)
	{
		// Initialize this instance's members:
		this.enabled = true;

		// Set default origin:
		setOrigin(0, 0, 0);

		this.device = device;
	}


	/** Set enable/disable the signing. */
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Tells if the signing is enabled or not.
	 *
	 * @return True if its signing is enabled.
	 **/
	public final boolean isEnabled()
	{
		return enabled;
	}

	/** Set signature origin. */
	public final void setOrigin(int x, int y, int z)
	{
		// The Origin is created once and then reused, so later calls overwrite the same instance.
		if (origin == null)
		{
			origin = new Origin();
		}

		origin.posX = x;
		origin.posY = y;
		origin.posZ = z;
	}

	/**
	 * This method must be called to prepare the signature
	 * holder with the device data (dimensions) before
	 * adding the signature points.
	 *
	 * @param screenWidth Width of the signature holder.
	 * @param screenHeight Height of the signature holder.
	 *
	 * @return True if the device info has been prepared, false otherwise.
	 **/
	public final boolean prepareDevice(int screenWidth, int screenHeight)
	{
		// Check if we have the device info:
		if (device == null)
		{
			// Instantiate:
			device = FCUtils.getDevice();
		}

		// Check if we have the device:
		boolean result = (device != null);
		// If no device is given or found, false is returned and any earlier signatureDevice is
		// left as it was.
		if (result)
		{
			// Calculate the device info:
			double widthMm = device.width_mm;
			double heightMm = device.height_mm;

			int xres = device.width;
			int yres = device.height;
			float widthInch = device.width_mm * 0.03937f;
			// The mm width is converted to inches and the ppi is truncated before scaling by 100,
			// so it is always a multiple of 100. A 1080 px wide, 68 mm screen gives 68 * 0.03937 =
			// 2.677 in and 1080 / 2.677 = 403, so ppi is 40300.
			int ppi = ((int)(device.width / widthInch)) * 100;

			// Pack signature display data:
			int pressureMax = device.pressure_levels - 1;

			// Initialize device info:
			signatureDevice = new SignatureDeviceInfo(
					widthMm, heightMm, xres, yres, ppi, screenWidth, screenHeight, (screenWidth * 100), (screenHeight * 100), pressureMax, device.friendlyName);
		}

		return result;
	}

	/**
	 * Add an entry to the signature points list.
	 *
	 * @param x X coordinate of the point.
	 * @param y Y coordinate of the point.
	 * @param pressure Pressure level of the point.
	 * @param time Time of the point.
	 **/
	public final void addPoint(float x, float y, float pressure, long time)
	{
		// Check if we have a valid points list:
		if (points == null)
		{
			// Create the points list:
			points = new ArrayList<TimedPoint>();
		}

		// Add the point to the list:
		points.add(new TimedPoint(x, y, pressure, time));
	}

	/**
	 * Get normalized signature points list.
	 *
	 * @return This class' signature points as normalized signature points.
	 **/
	protected final FCNormalizedSignaturePoints getNormalizedPoints()
	{
		FCNormalizedSignaturePoints result = null;
		// Null until addPoint has been called at least once, so callers must handle a null result.
		if (points != null)
		{
			// Get the normalized point arrays:
			result = new FCNormalizedSignaturePoints(points);
		}

		return result;
	}
}
