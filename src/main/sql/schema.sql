-- The database that the security code reads and writes (PostgreSQL).

create table APP_USER (
    user_key bigserial primary key,
    user_name varchar(64) not null unique,
    password varchar(512) not null,
    status varchar(32) not null default 'Normal',
    user_expiration timestamp,
    password_expiration timestamp,
    failed_login_attempt_count int not null default 0,
    first_name varchar(64),
    last_name varchar(64)
);

create table APP_GROUP (
    group_key bigserial primary key,
    group_name varchar(64) not null unique
);

create table APP_USER_GROUP_LIST (
    user_key bigint not null references APP_USER on delete cascade,
    group_key bigint not null references APP_GROUP on delete cascade,
    primary key (user_key, group_key)
);

create table SITE_CONFIG (
    item_name varchar(64) primary key,
    item_value varchar(256)
);

create table JOB_CONFIG (
    item_name varchar(64) primary key,
    item_value varchar(256)
);

-- the last transaction key handed out
create table TRANSACTION_SEQUENCE (
    last_key bigint not null
);

insert into APP_GROUP (group_name) values
    ('PlantOpsAdmin'), ('PlantOpsDesigner'), ('PlantOpsSupervisor'),
    ('PlantOpsOperator'), ('PlantOpsGuest'), ('PlantOpsInternal');

insert into SITE_CONFIG (item_name, item_value) values
    ('failedLoginAttemptCount', '3'),
    ('systemAdminEmail', 'notset'),
    ('systemAdminFromEmail', 'notset');

insert into JOB_CONFIG (item_name, item_value) values ('siteSMTPHostId', 'notset');

insert into TRANSACTION_SEQUENCE (last_key) values (0);

-- Reserves key_count consecutive transaction keys, first_key to last_key.
create function dsGetMultipleTransactionIds(key_count int, out first_key bigint, out last_key bigint) as $$
    update TRANSACTION_SEQUENCE set last_key = TRANSACTION_SEQUENCE.last_key + key_count
    returning TRANSACTION_SEQUENCE.last_key - key_count + 1, TRANSACTION_SEQUENCE.last_key;
$$ language sql;

-- One more failed login; the account is Disabled once the count reaches failedLoginAttemptCount.
create function dsHandleFailedLogin(user_name_in varchar, user_key_in bigint, key1 bigint, key2 bigint,
        execute_time varchar, execute_time_gmt varchar, time_zone varchar) returns void as $$
    update APP_USER set
        failed_login_attempt_count = failed_login_attempt_count + 1,
        status = case when failed_login_attempt_count + 1 >=
            (select item_value::int from SITE_CONFIG where item_name = 'failedLoginAttemptCount')
            then 'Disabled' else status end
    where user_name = user_name_in;
$$ language sql;

-- Sets the status, and a password expiration ten minutes after the execute time.
create function dsHandlePasswordChangeOrExpire(user_name_in varchar, user_key_in bigint, key1 bigint, key2 bigint,
        execute_time varchar, execute_time_gmt varchar, time_zone varchar, status_in varchar) returns void as $$
    update APP_USER set
        status = status_in,
        password_expiration = execute_time::timestamp + interval '10 minutes'
    where user_name = user_name_in;
$$ language sql;
