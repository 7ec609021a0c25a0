/*
 * Checks that AggregateUsageProvider.Local starts the aggregate again when the reset period
 * changes between the last report and now. aggregates runs with a clock fixed at p_Now and first
 * checks that an empty state gives 0. It then records 10 GiB at p_LastReport and reads the
 * aggregate. Finally it records 2 GiB at p_Now and checks that exactly 2 GiB was added.
 */
package com.solrafen.alee.awsfcp;

import static com.solrafen.alee.awsfcp.AwsFcpReporterTest.GIB;
import static org.junit.Assert.assertEquals;

import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.solrafen.alee.config.AwsFcpReportingConfig.UsageReset;

import org.junit.Test;

public class AggregateUsageProviderTest
{
    /** 2026-12-31 23:59 GMT, one minute before a new month and year */
    private static final long END_OF_YEAR = 1798761540000L;
    /** 2026-11-30 23:59 GMT, one minute before a new month */
    private static final long END_OF_NOVEMBER = 1796083140000L;

    /** The aggregate seen at p_Now after 10 GiB were reported at p_LastReport, then 2 GiB at p_Now. */
    private static long aggregates(UsageReset p_Reset, long p_LastReport, long p_Now)
    {
        AwsFcpReportingConfig config = AwsFcpReportingConfig.builder().withUsageReset(p_Reset).build();
        // The clock always returns p_Now, so period boundaries are judged only against that
        // instant.
        AggregateUsageProvider provider = new AggregateUsageProvider.Local(() -> p_Now, config);
        ReportingState state = new ReportingState();
        assertEquals(0, provider.getAggregateUsage(state).getSize());
        state.success(p_LastReport, 10 * GIB);
        // This is 10 GiB when p_LastReport lies in the same reset period as p_Now, and 0
        // otherwise.
        long aggregate = provider.getAggregateUsage(state).getSize();
        state.success(p_Now, 2 * GIB);
        assertEquals(aggregate + 2 * GIB, provider.getAggregateUsage(state).getSize());
        return aggregate / GIB;
    }

    @Test
    public void theAggregateStartsAgainInANewPeriodOfTheReset()
    {
        long minute = 60_000L;
        // MONTHLY: two minutes before and one minute before a month boundary share a month, giving
        // 10. One minute before the boundary and one minute after it fall in different months,
        // giving 0. YEARLY keeps the same month-end pair at 10 but resets across the year
        // boundary. NEVER keeps 10 even across a year boundary.
        assertEquals(10, aggregates(UsageReset.MONTHLY, END_OF_NOVEMBER - minute, END_OF_NOVEMBER));
        assertEquals(0, aggregates(UsageReset.MONTHLY, END_OF_NOVEMBER, END_OF_NOVEMBER + 2 * minute));
        assertEquals(10, aggregates(UsageReset.YEARLY, END_OF_NOVEMBER, END_OF_NOVEMBER + 2 * minute));
        assertEquals(0, aggregates(UsageReset.YEARLY, END_OF_YEAR, END_OF_YEAR + 2 * minute));
        assertEquals(10, aggregates(UsageReset.NEVER, END_OF_YEAR, END_OF_YEAR + 2 * minute));
    }
}
