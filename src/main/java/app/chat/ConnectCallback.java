/*
 * Finishes a ConnectTask after checkState succeeds. It sends the chat request when the visit is
 * valid but the chat is inactive, and reports the result so the task retries on false.
 */
package app.chat;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class ConnectCallback extends ITypedCallback<LpChatSession> {
    public final ConnectTask task;


    public ConnectCallback(ConnectTask task) {
        this.task = task;
    }


    @Override
    public void onSucceed(LpChatSession chat) {
        ConnectTask.handleResult(task, task.session.isValid()
                &&
                (task.session.isActive()||ConnectTask.tryConnect(task))
        );
    }
}
