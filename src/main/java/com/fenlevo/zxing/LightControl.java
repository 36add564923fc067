/*
 * Sets the flash mode of the camera returned by CameraManager.get().getCamera(): torch in turnOn,
 * off in turnOff. The camera is fetched again on each call, and any exception is caught and
 * ignored, so callers get no signal of failure.
 */
package com.fenlevo.zxing;

import android.hardware.Camera;

public class LightControl {
	Camera m_Camera;
	boolean m_isOn = false;

	public boolean getIsOn()
	{
		return m_isOn;
	}

	public void turnOn()
	{
		try
		{
			m_Camera = CameraManager.get().getCamera();

			Camera.Parameters mParameters = m_Camera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			m_Camera.setParameters(mParameters);
		}
		catch (Exception e)
		{

		}
	}

	public void turnOff()
	{
		try
		{
			m_Camera = CameraManager.get().getCamera();
			Camera.Parameters mParameters = m_Camera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			m_Camera.setParameters(mParameters);
		}
		catch (Exception e)
		{

		}
	}
}
