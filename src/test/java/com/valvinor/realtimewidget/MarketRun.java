package com.valvinor.realtimewidget;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import market.MarketServer;

/** Starts the market stand-in before the tests (surefire's listener) and stops it after them. */
public class MarketRun extends RunListener {
    Process mServer;

    @Override
    public void testRunStarted(Description description) throws Exception {
        mServer = MarketServer.spawn(System.getProperty("market.data"));
    }

    @Override
    public void testRunFinished(Result result) {
        mServer.destroy();
    }
}
