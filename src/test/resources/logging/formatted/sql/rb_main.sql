DROP TABLE logging_main;
