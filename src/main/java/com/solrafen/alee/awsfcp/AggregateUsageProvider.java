/*
 * Works out how many bytes count toward the current usage period (a month, a year, or all time)
 * for a reporting state. Local derives the figure from the state's own reported total and rebases
 * it when a new period starts. Safenet asks the license server for the sum of total-MB usage
 * between two GMT dates. Dates supplies the period bounds that both use, and all of its methods
 * share one GMT calendar.
 */
package com.solrafen.alee.awsfcp;

import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.util.DateCache;
import com.castify.common.util.DateHelper;
import com.castify.common.util.clock.Clock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import models.safenet.SafeNetLicenseServer;

public interface AggregateUsageProvider
    {
    /**
     * Implementations may change the passed state (Local moves its aggregation base), and
     * AwsFcpReporter saves the state afterwards. A null result makes the reporter reuse the last
     * aggregate it stored.
     */
    public ByteSizeSpec getAggregateUsage(final ReportingState p_ReportingState);

    public static class Dates
        {
        /**
         * Shared by every method below, so every bound is computed in GMT whatever the host's time
         * zone.
         */
        private static final Calendar CAL = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        public static long monthFloor(final long p_Ts)
            {
            // returns timestamp to the start of the month, floor
            return DateHelper.round(CAL, p_Ts, Calendar.MONTH, 1, false);
            }

        public static long monthCeil(final long p_Ts)
            {
            // returns timestamp to the end of the month, ceil, minus 1 millisecond
            CAL.setTimeInMillis(p_Ts);

            return DateHelper.round(CAL, p_Ts, Calendar.MONTH, 1, true) - 1;
            }

        public static long yearFloor(final long p_Ts)
            {
            // returns timestamp to the start of the year, floor
            return DateHelper.round(CAL, p_Ts, Calendar.YEAR, 1, false);
            }

        public static long yearCeil(final long p_Ts)
            {
            // returns timestamp to the end of the year, ceil, minus 1 millisecond
            return DateHelper.round(CAL, p_Ts, Calendar.YEAR, 1, true) - 1;
            }

        /**
         * Formats a timestamp as a GMT date string, the form the SafeNet aggregate query takes as
         * its range bounds.
         */
        public static String asDate(final long p_Millis)
            {
            return DateCache.GMT.formatDate(p_Millis);
            }
        }

    public static class Local implements AggregateUsageProvider
        {
        private final Clock m_Clock;
        private final AwsFcpReportingConfig m_Config;

        public Local(final Clock p_Clock, final AwsFcpReportingConfig p_Config)
            {
            super();

            m_Clock = p_Clock;
            m_Config = p_Config;
            }

        @Override
        public ByteSizeSpec getAggregateUsage(final ReportingState p_ReportingState)
            {
            // With no previous report there is nothing to aggregate yet, so the tier is chosen on
            // zero bytes.
            if (p_ReportingState.getLastReportTs() == null)
                {
                return new ByteSizeSpec(0);
                }

            final long now = m_Clock.currentTimeMillis();

            long current = 0;
            long last = 0;

            // Only MONTHLY and YEARLY set the floors. For any other reset both stay 0, so the base
            // is never moved and the aggregate runs from wherever the base was last set.
            switch (m_Config.getUsageReset())
                {
                case MONTHLY:
                    {
                    current = Dates.monthFloor(now);
                    last = Dates.monthFloor(p_ReportingState.getLastReportTs().getMillis());
                    break;
                    }
                case YEARLY:
                    {
                    current = Dates.yearFloor(now);
                    last = Dates.yearFloor(p_ReportingState.getLastReportTs().getMillis());
                    break;
                    }
                default:
                    {
                    break;
                    }
                }

            // Example with MONTHLY: the last report was in one month and now is in the next, so
            // the floors differ. The base becomes the reported total, and the result below is 0
            // until more is reported.
            if (current != last)
                {
                // there was reporting in a different month (or year)

                p_ReportingState.setAggregationBase(p_ReportingState.getUsage().getReported());
                }

            // Bytes reported since the base was set; for example, reported 5 GiB with a base of 3
            // GiB gives 2 GiB. The total does not yet include the report being made in this timer
            // run, because success is recorded only after the AWS call.
            return new ByteSizeSpec(
                    p_ReportingState.getUsage().getReported().getSize() -
                            p_ReportingState.getAggregationBase().getSize());
            }
        }

    public static class Safenet implements AggregateUsageProvider
        {
        private final Clock m_Clock;
        private final SafeNetLicenseServer m_Server;
        private final AwsFcpReportingConfig m_Config;

        public Safenet(
                final Clock p_Clock, final SafeNetLicenseServer p_Server,
                final AwsFcpReportingConfig p_Config)
            {
            super();

            m_Clock = p_Clock;
            m_Server = p_Server;
            m_Config = p_Config;
            }

        @Override
        public ByteSizeSpec getAggregateUsage(final ReportingState p_ReportingState)
            {
            final long now = m_Clock.currentTimeMillis();

            // Used when the reset is neither MONTHLY nor YEARLY: a fixed, wide date range.
            String start = "2000-01-01";
            String end = "3000-01-01";

            // Unlike Local, the period bounds come only from the current clock time and not from
            // the last report.
            switch (m_Config.getUsageReset())
                {
                case MONTHLY:
                    {
                    // request usage for the month
                    start = Dates.asDate(Dates.monthFloor(now));
                    end = Dates.asDate(Dates.monthCeil(now));
                    break;
                    }
                case YEARLY:
                    {
                    // request usage for the year
                    start = Dates.asDate(Dates.yearFloor(now));
                    end = Dates.asDate(Dates.yearCeil(now));
                    break;
                    }
                default:
                    {
                    break;
                    }
                }

            // The license server sums the total-MB feature for the reporting entity between the
            // start and end dates.
            return m_Server.getAggregateUsage(
                    p_ReportingState.getReportingEntity(),
                    AwsFcpReporter.USAGE_MB_TOTAL, start, end);
            }
        }
    }
