-- Stand-in, in PostgreSQL, for what the Oracle and SQL Server databases have built in and the
-- code selects: SQL Server's getutcdate(), and Oracle's sys_extract_utc(systimestamp) from dual.

create function getutcdate() returns timestamp as $$
    select now() at time zone 'UTC';
$$ language sql;

create view dual as select 'X'::varchar as dummy, current_timestamp as systimestamp;

create function sys_extract_utc(ts timestamptz) returns timestamp as $$
    select ts at time zone 'UTC';
$$ language sql;
