package edu.columbia.ccls.utilities;

import java.util.HashMap;
import java.util.Stack;

public class Profiler 
{
	public static final int DEFAULT_KEY = 0;
	protected static final String[] lookup =
		{
		"DefaultKeyProcess",
		};
	
	protected static HashMap<Integer, Double> totals = new HashMap<Integer, Double>();
	/**
	 * One stack per key lets calls with the same key nest. stop pops the most recent start.
	 */
	protected static HashMap<Integer, Stack<Double>> timer = new HashMap<Integer, Stack<Double>>();
	protected static HashMap<Integer, Integer> calls = new HashMap<Integer, Integer>();
	protected static Double START_TIME = null;
	
	/** Starts the timer. Will retrieve the last timer or create
	 * a new one if necessary. Returns the starting time.
	 * @param key
	 * @return 
	 */
	public static double start(int key)
	{
		double sTime = System.currentTimeMillis();
		
		Stack<Double> stack = timer.get(key);
		if(stack == null)
		{
			stack = new Stack<Double>();
			totals.put(key, 0.0);
			calls.put(key, 0);
			timer.put(key, stack);
		}
		
		stack.push(sTime);
		
		// Set at the first start after creation or clear. info measures percentages against it.
		if(Profiler.START_TIME == null)
		{
			Profiler.START_TIME = (double) System.currentTimeMillis();
		}
		
		return sTime;
	}
	
	/** Stops the most recently started timer for the key. Returns
	 * the elapsed time.
	 * @param key
	 * @return 
	 */
	public static double stop(int key)
	{
		// Calling stop for a key that was never started throws, because the stack lookup returns
		// null.
		double time = System.currentTimeMillis() - Profiler.timer.get(key).pop();
		int numCalls = calls.get(key);
		Profiler.calls.put(key, numCalls + 1);
		double total = totals.get(key);
		Profiler.totals.put(key, total + time);
		return time;
	}
	
	/**
	 * Unboxing throws for a key that was never started. getNumberCalls behaves the same.
	 */
	public static double getTotalTime(int key)
	{
		return Profiler.totals.get(key);
	}
	
	public static int getNumberCalls(int key)
	{
		return Profiler.calls.get(key);
	}
	
	/** Returns the key profiler info, clears all memory.
	 * @return 
	 */
	public static String clear()
	{
		String info = Profiler.info();
		Profiler.totals.clear();
		Profiler.timer.clear();
		Profiler.calls.clear();
		Profiler.START_TIME = null;
		return info;
	}
	
	public static String info()
	{
		return info(lookup);
	}
	
	/** Reports the timed keys by the given table of names.
	 * @param names the name of each key, indexed by key
	 * @return 
	 */
	protected static String info(String[] names)
	{
		StringBuilder builder = new StringBuilder();
		// Throws if no timer has started since the last clear, because START_TIME is still null.
		double totalTime = System.currentTimeMillis() - START_TIME;
		
		builder.append("~~~*** Profiler Info ***~~~\n");
		builder.append("All times are in milliseconds\n");
		builder.append("Total Time\tTimes Called\tAvg Time\tPercent\tProcess\n");
		// Only keys with a name in names are reported. Other keys are timed but never printed.
		for(int i = 0; i < names.length; i++)
		{
			Double time = totals.get(i);
			if(time != null)
			{
				Integer call = calls.get(i);
				builder.append(time + "\t\t" + call);
				if(time != null)
				{
					builder.append(String.format("\t\t%f", time / call));
					builder.append(String.format("\t%4f", time / totalTime * 100));
				}
				builder.append("\t" + names[i] + "\n");
			}
		}
		builder.append("Total Time: " + totalTime + "\n");
		
		builder.append("~~~*** END ***~~~");
		
		return builder.toString();
	}
}
