package raltevo.`in`.eaglelive.Utils

class GoogleApiHelper {

    companion object {
        /**
         * Read and bumped only inside the synchronized call, so concurrent callers get distinct
         * ids.
         */
        private var nextAutoManageId = 0

        // Each managed GoogleApiClient of an activity needs its own auto-manage id.
        @Synchronized
        fun getSafeAutoManageId(): Int = nextAutoManageId++
    }
}
