--liquibase formatted sql

--changeset jcl:jcl-job runWith:jcl runAlways:true
//APPJOB   JOB (ACCT),'JCL TEST',CLASS=A
//STEP1    EXEC PGM=IEFBR14
