package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.task.filter.FilterGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Component to execute functions on a cluster of task servers using a {@link CacheManager}
 * for distributed communication
 *
 */
public class TaskClusterExecutor {
    
    private TaskAccessPOJO taskAccess;
    private CacheManager cacheManager;
    
    private int callableTimeoutMilliseconds;
    
    /**
     * A negative count is replaced by DEFAULT_MAX_ALL_TASKS, and each round asks each server for
     * at most DEFAULT_MAX_PAGING_STEP tasks.
     */
    private final int DEFAULT_MAX_PAGING_STEP = 5000;
    private final int DEFAULT_MAX_ALL_TASKS = 10000;
    private final int DEFAULT_CALLABLE_TIMEOUT_MILLISECONDS = 3000;
    
    /**
     * Constructor for TaskClusterExecutor
     * 
     * @param cacheManager the cache manager which provides the used executor service
     * @param taskAccess the current TaskAccessPOJO instance which is used to execute functions locally
     */
    public TaskClusterExecutor(CacheManager cacheManager, TaskAccessPOJO taskAccess){
        this.taskAccess = taskAccess;
        this.cacheManager = cacheManager;
        // The default callable timeout is 3000 ms.
        this.callableTimeoutMilliseconds = DEFAULT_CALLABLE_TIMEOUT_MILLISECONDS;        
    }
    
    /**
     * Constructor for TaskClusterExecutor
     * 
     * @param cacheManager the cache manager which provides the used executor service
     * @param taskAccess the current TaskAccessPOJO instance which is used to execute functions locally
     * @param timeoutMilliseconds a value > 0 which specifies the timeout value used for distributed callables
     */
    public TaskClusterExecutor(CacheManager cacheManager, TaskAccessPOJO taskAccess, int timeoutMilliseconds){
        this.taskAccess = taskAccess;
        this.cacheManager = cacheManager;
        this.callableTimeoutMilliseconds = timeoutMilliseconds;
    }
    
    /**
     * Returns a value in milliseconds which is used as default timeout for executed callables
     * 
     * @return timeout in ms
     */
    public int getCallableTimeoutMilliseconds(){
    	return this.callableTimeoutMilliseconds;
    }
    
    /**
     * Note: In difference to the regular TaskAccess interface, count is only added to from to get the end value. 
     * Calls the local version of this method on all task servers, upon return merges the results and 
     * filters the results by 'from' and 'count', using the default paging step.
     * 
     */
    public Tasklist getTasks(FilterGroup filterGroup,
    		List<Sorting> sortings, int from, int count, String language, boolean isDIN5007Sort) throws ExecutionException, InterruptedException {
        return getTasks(filterGroup, sortings, from, count, language, this.DEFAULT_MAX_PAGING_STEP, isDIN5007Sort);
    }
	/**
	 * Fetches the tasks page by page from all task servers, merges and sorts them and returns
	 * the requested range.
	 * @param filterGroup
	 * @param sortings
	 * @param from
	 * @param count
	 * @param language
	 * @param pageLimit the maximum number of tasks queried from each server per step
	 * @return 
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	public Tasklist getTasks(FilterGroup filterGroup, List<Sorting> sortings, int from, int count, String language,
			int pageLimit, boolean isDIN5007) throws ExecutionException, InterruptedException {
		// A null language falls back to "de" for sorting and querying.
		if (language == null) {
            language = "de";
        }
        
        //limit the request count to prevent huge traffic in the cluster
        if(count < 0){
        	// A negative count, meaning all tasks, is capped at 10000 to limit cluster traffic.
        	count = this.DEFAULT_MAX_ALL_TASKS;
        }
        if(from < 0){
        	from = 0;
        }
        List<Task> results = new ArrayList<>();
        long globalTotal = 0;
        // Only the first round's totals are summed, so later pages do not count the same tasks
        // again.
        boolean calculatedGlobalTotalFlag = false;
        int totalKnown = 0;
        int totalFetched = 0;
        String lastHitTaskID = null;
        int currentTotal;
        DistributedExecutorService s = cacheManager.getExecutorService();
        do{
        	
            List<Task> allTasks = new LinkedList<>();
            currentTotal = 0;
            
            //Determine how many tasks should be retrieved from every task server
            int tasksToQueryCount = Math.min(pageLimit, from+count-totalKnown);
            // Each server is asked for at most min(pageLimit, from+count-totalKnown) tasks
            // following lastHitTaskID. For example, with from 100, count 50 and pageLimit 5000,
            // the first round asks each server for 150.
            DistributedTaskBuilder<Tasklist> distributedTaskBuilder = s.createDistributedTaskBuilder(
            		new FilterSortingCallable(filterGroup, sortings, -1, tasksToQueryCount, lastHitTaskID, language, isDIN5007));
            
            //Set the timeout for waiting for a single callable to finish.
            distributedTaskBuilder.timeout(this.getCallableTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
            
            List<CompletableFuture<Tasklist>> nodeResults = s.executeEverywhere(distributedTaskBuilder.build());
           
            for(CompletableFuture<Tasklist> tasklistFuture: nodeResults) {
                // A failed or timed-out node surfaces as ExecutionException and aborts the whole
                // call; null lists are skipped.
                Tasklist tasklist = tasklistFuture.get();  //Time-out happens here
                if (tasklist != null){
	                
	                allTasks.addAll(tasklist.getTasks());
	
	                currentTotal += tasklist.getTasks().size();
	                if(!calculatedGlobalTotalFlag){
	                	globalTotal += tasklist.getTotal();
	                }
                }
               
            }
            //get the number of partial tasks taken
            int known = Math.min(tasksToQueryCount, currentTotal);
            // Results from all nodes are merged and sorted, and only the first "known" entries
            // count as this round's global page. With 3 nodes each returning 150 of 150 requested,
            // 450 tasks arrive but only the first 150 are taken; the rest come again in later
            // rounds.
            taskAccess.sort(allTasks, sortings, language, isDIN5007);
            
            if(totalKnown + known >= from){ //have some tasks to add to the final result list
            	// Example: totalKnown 0, known 150, from 100, count 50 gives indices 100 to 149,
            	// which adds 50 tasks.
            	int resultIndexFrom = totalKnown >= from ? 0 : from-totalKnown; //set the start index
            	int resultIndexTo = totalKnown + known > from + count ? count - totalFetched - 1 : known - 1;
            	
            	results.addAll(allTasks.subList(resultIndexFrom, resultIndexTo+1));
            	int added = resultIndexTo-resultIndexFrom+1;
            	totalFetched += added;
            }
            
            //get lastTaskID
            lastHitTaskID = getTaskIdOnIndex(allTasks, known-1);
            
            totalKnown += known;
            calculatedGlobalTotalFlag = true;
        } while(totalKnown < from + count //Still waiting for results
        		&& currentTotal > 0 /*At least on server has returned new tasks for the page that has yet to come*/
        		);
        
        // The total is the first-round sum over all nodes, not the size of results.
        return new Tasklist(null, null, globalTotal, results);
		
	}
	
	/**
	 * The list is walked by position because a LinkedList is passed. An index beyond the list
	 * yields null.
	 */
	private String getTaskIdOnIndex(List<Task> tasks, int index){
		String id = null;
		if(tasks.size() > index){
			int counter = 0;
			for(Task t: tasks){
				if(counter == index){
					id = t.getId();
					break;
				}
				counter++;
			}
		}
		return id;
	}
	
	/**
	 * Callable which can be send to other servers to get tasks with a specific filter/sorting order
	 *
	 */
	public static class FilterSortingCallable implements CacheCallable<Tasklist>{
		
		private FilterGroup filterGroup;
		private List<Sorting> sortings;
		private int start;
		private int count;
		private String lastHitTaskId;
		private String language;
		private boolean isDIN5007Sort;
		
		public FilterSortingCallable(FilterGroup filterGroup, List<Sorting> sortings, int start, int count, String lastHitTaskId, String language, boolean isDIN5007Sort){
			super();
			this.filterGroup = filterGroup;
			this.sortings = sortings;
			this.start = start;
			this.count = count;
			this.lastHitTaskId = lastHitTaskId;
			this.language = language;
			this.isDIN5007Sort = isDIN5007Sort;
		}
		
		@Override
		public Tasklist call(CacheManager cm) throws Exception {
			// Runs on each node with that node's cache manager, so each node answers from its own
			// TaskAccessPOJO.
			TaskAccessPOJO taskAccess = new TaskAccessPOJO(cm);
			return taskAccess.getTasksLocal(filterGroup, sortings, start, count, lastHitTaskId, language, isDIN5007Sort);
		}
	}
	
}
