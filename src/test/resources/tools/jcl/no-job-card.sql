--liquibase formatted sql

--changeset jcl:jcl-no-job-card runWith:jcl runAlways:true
STEP1    EXEC PGM=IEFBR14
