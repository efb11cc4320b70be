package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/** The client side: receives the service's events. */
interface IExternalServiceClientCallback {
    void postEvent(in EventInfo event);
}
