/*
 * Builds, once per process, a terminal manager and a javax.smartcardio TerminalFactory of type
 * "Bluetooth" that is backed by it. getInstance passes the private provider object straight to
 * TerminalFactory, and the provider maps the type to the nested Factory class. TerminalFactory
 * then creates that Factory with the manager as its parameter, and each engineTerminals call
 * returns a Terminals view over the manager. The view filters the manager's current terminals by
 * card state on each list call. waitForChange blocks on the manager and then has every terminal
 * refresh its state, which the insertion and removal checks of later list calls depend on.
 */
package com.obvario.smartcardio;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Entry point of the Bluetooth terminals: one terminal manager per process, and a javax.smartcardio
 * TerminalFactory of type "Bluetooth" whose terminals are the ones the manager has found.
 */
public final class BluetoothSmartCard
{
    /**
     * Set once under the class lock in getInstance and never cleared, so the manager and factory
     * are shared by all callers for the life of the process.
     */
    private static BluetoothSmartCard instance;

    private final BluetoothTerminalManager manager;
    private final TerminalFactory factory;

    private BluetoothSmartCard(Context context)
    {
        manager = new BluetoothTerminalManager(context);
        TerminalFactory factory = null;
        try
        {
            // Because the provider is passed directly, the lookup does not need it to be
            // registered globally; the manager travels to Factory's constructor as its parameter.
            factory = TerminalFactory.getInstance("Bluetooth", manager, new TerminalProvider());
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.d();
        }
        // On a failed lookup null is stored here, while the manager is still created and usable.
        this.factory = factory;
    }

    /**
     * Only the application context of the first call is kept.
     */
    public static synchronized BluetoothSmartCard getInstance(Context context)
    {
        if (instance == null)
        {
            // The instance outlives its callers, so the longer-lived application context is
            // preferred; the given context is used only when getApplicationContext returns null.
            Context appContext = context.getApplicationContext();
            instance = new BluetoothSmartCard((appContext != null) ? appContext : context);
        }
        return instance;
    }

    public BluetoothTerminalManager getManager()
    {
        return manager;
    }

    /**
     * Null if the factory could not be created.
     */
    public TerminalFactory getFactory()
    {
        return factory;
    }

    static final class TerminalProvider extends Provider
    {
        TerminalProvider()
        {
            super("BluetoothSmartCard", 1.0, "Bluetooth LE card terminals");
            // This entry lets getInstance("Bluetooth", ...) resolve to Factory by its class name.
            put("TerminalFactory.Bluetooth", Factory.class.getName());
        }
    }

    /**
     * Created by the TerminalFactory through the provider, so it must be public with a public
     * constructor. The parameter is the terminal manager.
     */
    public static final class Factory extends TerminalFactorySpi
    {
        private final BluetoothTerminalManager manager;

        public Factory(Object params)
        {
            // Any other parameter, null included, is rejected.
            if (!(params instanceof BluetoothTerminalManager))
                throw new IllegalArgumentException("A BluetoothTerminalManager is required");
            manager = (BluetoothTerminalManager) params;
        }

        @Override
        protected CardTerminals engineTerminals()
        {
            // A new view on each call; it keeps no state besides the manager, so all views list
            // the same terminals.
            return new Terminals(manager);
        }
    }

    private static final class Terminals extends CardTerminals
    {
        private final BluetoothTerminalManager manager;

        Terminals(BluetoothTerminalManager manager)
        {
            this.manager = manager;
        }

        /**
         * Insertion and removal compare the card states seen at the last two calls of
         * waitForChange.
         */
        @Override
        public List<CardTerminal> list(State state) throws CardException
        {
            if (state == null)
                throw new NullPointerException("state");
            List<CardTerminal> result = new ArrayList<CardTerminal>();
            // getTerminals returns a copy, so a terminal found while this loop runs shows up only
            // on the next call.
            for (BluetoothReader2 terminal : manager.getTerminals())
            {
                boolean match;
                switch (state)
                {
                    case CARD_PRESENT:
                        match = terminal.isCardPresent();
                        break;
                    case CARD_ABSENT:
                        match = !terminal.isCardPresent();
                        break;
                    case CARD_INSERTION:
                        match = terminal.isCardInserted();
                        break;
                    case CARD_REMOVAL:
                        match = terminal.isCardRemoved();
                        break;
                    default:
                        // Reached for State.ALL, the one remaining constant: every terminal is
                        // listed.
                        match = true;
                        break;
                }
                if (match)
                    result.add(terminal);
            }
            return Collections.unmodifiableList(result);
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException
        {
            // Zero is allowed and means no time limit in the manager.
            if (timeout < 0)
                throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
            boolean changed;
            try
            {
                // Returns at once if a change was flagged before this call, and false if the
                // timeout passes first.
                changed = manager.waitForCardStateChange(timeout);
            }
            catch (InterruptedException e)
            {
                throw new CardException("waitForChange() failed", e);
            }
            // The refresh runs even after a timeout, so every call moves the state snapshot
            // forward.
            for (BluetoothReader2 terminal : manager.getTerminals())
                terminal.updateState();
            return changed;
        }
    }
}
