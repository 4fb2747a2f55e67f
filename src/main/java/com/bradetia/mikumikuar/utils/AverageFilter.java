/*
 * Moving average over the last filterSize vectors of a fixed dimension, kept in a ring buffer.
 */
package com.bradetia.mikumikuar.utils;

public class AverageFilter {
	
	private float[][] datas;
	private int nextDataPos = 0;
	private int dataCount = 0;
	private int size = 0;
	private int dimension = 0;
	public AverageFilter(int dimension, int filterSize)
	{
		this.dimension = dimension;
		this.size = filterSize;
		this.datas = new float[filterSize][];
		for(int i = 0; i < filterSize; i++)
		{
			datas[i] = new float[dimension];
		}
	}
	/**
	 * Copies the first dimension values into the slot after the newest. Once the buffer is full,
	 * this overwrites the oldest. For example, with size 3, adding 1, 2, 3, 4 leaves 4, 2, 3,
	 * which average to 3.
	 */
	public void addData(float[] data)
	{
		for(int i=0; i< dimension; i++) 
		{
			datas[nextDataPos][i] = data[i];
		}
		incDataPos();
		incDataCount();
	}
	/**
	 * Averages only the dataCount filled slots. With no data added yet, 0/0 gives NaN in every
	 * element.
	 */
	public void getFilteredData(float[] data)
	{
		
		for(int i=0; i < dimension; i++)
		{
			data[i] = 0.0f;
		}
		for(int i=0; i < dataCount; i++)
		{
			for(int j=0; j<dimension; j++)
			{
				data[j] += datas[i][j];
			}
		}
		
		for(int i=0; i < dimension; i++)
		{
			data[i] /= dataCount;
		}
	}
	
	private void incDataPos()
	{
		nextDataPos++;
		if(nextDataPos >= size)
		{
			nextDataPos = 0;
		}
	}
	private void incDataCount()
	{
		if(dataCount < size)
			dataCount++;
	}
}
