#!/usr/bin/env bash
# STAND-IN for the dradedex_edbplus.sh wrapper that the edbplus change starts from its client
# directory (dradedex.liquibase.appdba.postgres.client): it hands its arguments to the edbplus
# beside it.
exec "$(dirname "$0")/edbplus" "$@"
