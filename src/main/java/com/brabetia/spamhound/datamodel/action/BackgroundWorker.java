package com.brabetia.spamhound.datamodel.action;

import java.util.List;

/**
 * Передает задачи в BackgroundWorkerService для выполнения на background thread.
 */
public class BackgroundWorker {

  /**
   * Добавляем задачу в очередь выполнения на background thread.
   */
  public static void queueBackgroundWork(Action action) {
    // Hands the action to the service, which runs it off the calling thread.
    BackgroundWorkerService.queueBackgroundWork(action);
  }

  /**
   * Добавляем список задач в очередь выполнения на background thread.
   */
  public static void queueBackgroundWork(List<Action> actions) {
    // Queues the whole list in one call.
    BackgroundWorkerService.queueBackgroundWork(actions);
  }

}
