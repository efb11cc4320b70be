package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

parcelable HelloResult;
