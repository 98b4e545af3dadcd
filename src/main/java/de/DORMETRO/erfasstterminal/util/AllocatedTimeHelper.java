package de.DORMETRO.erfasstterminal.util;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.AZKalender.Block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This class is responsible for constructing time blocks for Allocated Time
 */
public class AllocatedTimeHelper {

	private boolean hasAllocatedTimeRight;
	private AZKalender.Block[] allocatedTimeBlocks;
	
	/**
	 * @param hasAllocatedTimeRight Whether the allocated time behavior is enabled
	 */
	public AllocatedTimeHelper(boolean hasAllocatedTimeRight) {
		super();
		this.hasAllocatedTimeRight = hasAllocatedTimeRight;
	}
	
	/**
	 * @param hasAllocatedTimeRight Whether the allocated time behavior is enabled
	 * @param allocatedTimeBlocks The existing allocated time blocks
	 */
	public AllocatedTimeHelper(boolean hasAllocatedTimeRight, AZKalender.Block[] allocatedTimeBlocks) {
		this(hasAllocatedTimeRight);
		this.allocatedTimeBlocks = allocatedTimeBlocks;
	}
	
	
	/**
	 * Indicate if the allocated time behavior should be used or not.
	 */
	public boolean ShouldActivate(){
		return hasAllocatedTimeRight;
	}
	
	/**
	 * Calculate the total duration in minutes for the specified time block list.
	 */
	public int GetTotalDurationOfTimeBlocksInMinutes(AZKalender.Block[] timeBlocks){
		int totalMinutes = 0;
		for (Block block : timeBlocks) {
			totalMinutes += GetBlockDuration(block);
		}
		return totalMinutes;
	}
	
	/**
	 * Breaks the specified new time blocks into allocated time buckets.
	 * @param newBlocks List of new blocks for booking.
	 * @param currentBlocks List of already existing blocks for the employee.
	 * @return Returns the blocks cut to the allocated time. If the allocated time behavior is not active, the parameter currentBlocks is returned.
	 */
	public AZKalender.Block[] Process(AZKalender.Block[] newBlocks, AZKalender.Block[] currentBlocks){
		// Example: allocated 480 min, new blocks 120 min, current blocks 08:00-12:00 and
		// 12:30-16:30. The running total reaches 360, then 600. The second block is cut by 120 to
		// end at 14:30, and later blocks are dropped.
		if (!ShouldActivate())
		{
			return currentBlocks;
		}
		if (currentBlocks == null)
		{
			return new AZKalender.Block[]{};
		}
		
		// Without explicit allocated blocks, the current blocks define the allocated time.
		if (allocatedTimeBlocks == null){
			allocatedTimeBlocks = currentBlocks;
		}
		
		// This is computed before any block is shortened. The blocks may be the same objects as
		// currentBlocks, which are changed in place below.
		int allocatedMinutes = GetTotalDurationOfTimeBlocksInMinutes(allocatedTimeBlocks);
		Block worktimeCorrectionBlock = null;
		int totalMinutes = 0;
		// A null newBlocks counts as 0 minutes.
		if (newBlocks != null)
		{
			for (Block block : newBlocks) {
				totalMinutes += GetBlockDuration(block);
			}
		}
		
		List<Block> modifyableblockList = new ArrayList<Block>(Arrays.asList(currentBlocks));
		
		for (int i = 0; i < modifyableblockList.size(); i++) {
			
			Block block = modifyableblockList.get(i);
			worktimeCorrectionBlock= block;		
			int blockDuration = GetBlockDuration(block);
			totalMinutes += blockDuration;
			
			if (totalMinutes >= allocatedMinutes)
			{
				// Reduce block to the remaining allocated time
				int difference = totalMinutes - allocatedMinutes;
				if (difference > blockDuration)
				{
					// No allocated time remains for this block, so it is dropped
					modifyableblockList = modifyableblockList.subList(0, i);
					break;
				}
				block.Ende = RemoveMinutesFromTime(block.Ende, difference);
				modifyableblockList = modifyableblockList.subList(0, i+1);
				break;
			}
		}
		// If every block fits, the last block is extended by the shortfall. An empty currentBlocks
		// leaves nothing to extend and returns an empty array.
		if (totalMinutes < allocatedMinutes && worktimeCorrectionBlock != null)
		{
			worktimeCorrectionBlock.Ende = AddMinutesToTime(worktimeCorrectionBlock.Ende, allocatedMinutes - totalMinutes);
		}
		
		return modifyableblockList.toArray(new Block[modifyableblockList.size()]);
	}
	
    /**
     * Returns the duration of the specified block in minutes.
     * @param block The block to return the duration for.
     */
    private int GetBlockDuration(Block block)
    {
        Calendar start = GetDate(block.Beginn);
        Calendar end = GetDate(block.Ende);
        // An end equal to the start gives 0. Example: 22:00-02:00 gives 240.
        if (end.getTime().getTime() < start.getTime().getTime()){
        	end.add(GregorianCalendar.DAY_OF_MONTH, 1);// the block ends on the next day
        }
        return GetDateDifferenceInMinutes(start, end);
    }

    /**
     * Helper method to convert a time to a date object.
     * @param time The time part of the to be generated date object.
     */
    private Calendar GetDate(Time time){
    	// A fixed date means only the time of day matters. Seconds and milliseconds stay 0.
    	Calendar calendar = new GregorianCalendar(2000, 0, 1);
    	calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.set(Calendar.MINUTE, time.getMinutes());
        return calendar;
    }
   
    /**
     * Removes the specified number of minutes from the time through the datetime object.
     * @param time The time to adapt.
     * @param i The number of minutes to remove from the specified time.
     */
    private Time RemoveMinutesFromTime(Time time, int i){
    	// Wraps past midnight: 00:30 minus 60 gives 23:30.
    	Calendar calendar = GetDate(time);
    	calendar.add(Calendar.MINUTE, -i);
        return new Time(calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE));
    }
    
    /**
     * Adds the specified number of minutes to the time through the datetime object.
     * @param time The time to adapt.
     * @param i The number of minutes to add to the specified time.
     */
    private Time AddMinutesToTime(Time time, int i){
    	Calendar calendar = GetDate(time);
    	calendar.add(Calendar.MINUTE, i);
        return new Time(calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE));
    }
    
    /**
     * Calculates the minutes of difference between the two dates.
     */
    private int GetDateDifferenceInMinutes(Calendar start, Calendar end) {
        // Each time is converted to whole minutes before subtracting.
        return (int) (end.getTime().getTime() / 60000 - start.getTime().getTime() / 60000);
    }

}
