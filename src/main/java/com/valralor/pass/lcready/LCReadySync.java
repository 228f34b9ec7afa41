package com.valralor.pass.lcready;

import android.util.Log;

import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.UserSession;

public class LCReadySync
{
    public static final String TAG = "LCReadySync";

    public LCReadySync(String email, String password) {
        UserSession userSession = UserSession.getInstance();
        userSession.syncReset();

        LCSigninRequest signinReq = new LCSigninRequest(email, password);
        signinReq.addToQueue();
    }

    public LCReadySync() {
        UserSession userSession = UserSession.getInstance();
        userSession.syncReset();

        LCSigninRequest signinReq = new LCSigninRequest(userSession.email, userSession.authToken, true);
        signinReq.addToQueue();
    }

    public void initialRequests() {

        updateSessions();

        LCIntrosRequest introsRequest = new LCIntrosRequest();
        introsRequest.addToQueue();

        // does the user have an original purchase or restore?
        if (UserSession.isPurchased()) {
            LCCreateUnlockRequest createOriginalUnlockRequest = new LCCreateUnlockRequest("purchase");
            createOriginalUnlockRequest.addToQueue();
        }

        // req: What unlocks the user has
        LCUnlocksRequest unlockReq = new LCUnlocksRequest();
        unlockReq.addToQueue();

        // req: What version of the exams are on the server
        LCExamsRequest examsReq = new LCExamsRequest();
        examsReq.addToQueue();

        // req: Exam sessions
        LCExamSessionsRequest examSessionsRequest = new LCExamSessionsRequest();
        examSessionsRequest.addToQueue();
    }

    public void updateSessions() {
        UserSession userSession = UserSession.getInstance();
        // push session updates up to server
        for(BaseSession baseSession : userSession.sessionsToUpdate) {
            LCUpdateExamSessionRequest updateExamSessionReq = new LCUpdateExamSessionRequest
                    ((ExamSession) baseSession);
            updateExamSessionReq.addToQueue();
        }
        userSession.sessionsToUpdate.clear();
    }

    public void requestEnd(LCReadyRequest theRequest) {
        UserSession userSession = UserSession.getInstance();
        if (theRequest.mError == null)
        {
            // anything we dirty as a result of this request should be submitted to the server immediately in the next round of requests
            if (userSession.dirtyUnlocks != null && userSession.dirtyUnlocks.size() > 0) {
                for (String unlockName : userSession.dirtyUnlocks) {
                    LCCreateUnlockRequest createUnlockRequest = new LCCreateUnlockRequest(unlockName);
                    createUnlockRequest.addToQueue();
                }
                userSession.dirtyUnlocks = null;
            }

            // fetch questions and score descriptions for every exam that needs updating
            if (userSession.examsToUpdate != null && userSession.examsToUpdate.size() > 0) {
                for (Exam exam : userSession.examsToUpdate) {
                    LCExamQuestionsRequest examQuestionsReq = new LCExamQuestionsRequest(exam);
                    examQuestionsReq.addToQueue();

                    LCExamScoreDescriptionsRequest examScoreDescriptionsReq = new LCExamScoreDescriptionsRequest(exam);
                    examScoreDescriptionsReq.addToQueue();
                    userSession.examsToUpdate.remove(exam);
                }
            }

            updateSessions();

            // push session destruction back to server
            for(BaseSession baseSession : userSession.sessionsToDestroy) {
                LCDestroyExamSessionRequest destroyExamSessionRequest = new LCDestroyExamSessionRequest((ExamSession) baseSession);
                destroyExamSessionRequest.addToQueue();
            }
            userSession.sessionsToDestroy.clear();

            // after all the requests finish, we need to update the UI
            if (!(theRequest instanceof GetRemoteContentFile) && LCReadyRequestQueue.activeRequestCount(true) == 0 && LCReadyRequestQueue.pendingRequestCount(true) == 0) {
                userSession.syncDone(true);
            }
        }
        else
        {
            Log.d(TAG, "request ERROR: " + theRequest.mError);
            userSession.syncReset();
        }
    }


}
